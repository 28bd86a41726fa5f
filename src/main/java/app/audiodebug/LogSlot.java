/*
 * Names one cached log file by the index it was created with and by its path. clone gives a
 * shallow copy, and toString prints "mStatus=0" as fixed text.
 */
package app.audiodebug;

public final class LogSlot implements Cloneable {
    public final int m_Index;
    public String m_FileName;


    public LogSlot(int i) {
        m_Index = i;
    }

    public final Object clone() {
        try {
            return (LogSlot)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LogSlot{mIndex=");
        sb.append(m_Index);
        sb.append(", mFileName='");
        sb.append(m_FileName);
        sb.append("', mStatus=0}");
        return sb.toString();
    }
}
