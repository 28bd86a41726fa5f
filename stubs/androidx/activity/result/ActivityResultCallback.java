// Stand-in for androidx.activity.result.ActivityResultCallback (AndroidX Activity): told of an activity's result.
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
