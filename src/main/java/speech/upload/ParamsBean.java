/*
 * Carries a config table id and builds a debug string from it; the string lists ten field names,
 * but configTableId is the only one whose value is actually read.
 */
package speech.upload;

public final class ParamsBean {
    /**
     * UploadTask sends this as config_table_id; when the uploader has no bean it sends -2 instead.
     */
    public int configTableId;

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // Every slot except configTableId is the literal text null, so an id of 5 gives "...',
        // configTableId=5, vocational=null, ..." with all other slots null.
        sb.append("ParamsBean{version='");
        sb.append("null");
        sb.append("', product='");
        sb.append("null");
        sb.append("', configTableId=");
        sb.append(this.configTableId);
        sb.append(", vocational=");
        sb.append("null");
        sb.append(", sdk_config_mode=");
        sb.append("null");
        sb.append(", sdk_asr_mode=");
        sb.append("null");
        sb.append(", sdk_wakeup_mode=");
        sb.append("null");
        sb.append(", audioproxy_mode=");
        sb.append("null");
        sb.append(", aec_mode=");
        sb.append("null");
        sb.append(", vad_mode=");
        sb.append("null");
        sb.append(", wakeup_mode=");
        sb.append("null");
        sb.append(", easr_mode=");
        sb.append("null");
        sb.append('}');
        return sb.toString();
    }
}
