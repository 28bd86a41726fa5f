/*
 * Describes one file queued for upload: the session index, the local and remote paths set by
 * uploadFileInternal, and a status that starts at 0. toString prints "mStatus=0" as fixed text
 * rather than reading status.
 */
package app.audiodebug;

public final class UploadSlot implements Cloneable {
    public final int slotIndex;
    public int status;
    public String filePath;
    public String remotePath;
    public UploadSlot(int i) {
        status = 0;

        slotIndex = i;
    }

    public final Object clone() {
        try {
            return (UploadSlot)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UploadSlot{mIndex=");
        sb.append(slotIndex);
        sb.append(", mFileName='");
        sb.append(filePath);
        sb.append("', mStatus=0}");
        return sb.toString();
    }
}
