/*
 * Supplies a value chosen by a fixed id each time invoke is called, so one class can stand in for
 * several no-argument factories.
 */
package app.support2;

import androidx.activity.ImmLeaksCleaner;
import androidx.activity.result.ActivityResultRegistry;

import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;

import io.flutter.plugins.imagepicker.ImagePickerApi;
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi;
import io.flutter.plugins.urllauncher.UrlLauncherApi;

import kotlin.jvm.functions.Function0;

public final class ServiceProvider implements Function0 {
    public final int id;

    public ServiceProvider(int i) {
        this.id = i;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Ids 0 to 5 each have their own branch. Id 0 returns a boxed Integer constant; 1 to 5
        // call static factory methods. Any other id, negative or larger, falls to the default
        // branch.
        switch (this.id) {
            case 0:
                return 33554432;
            case 1:
                return ImmLeaksCleaner.a();
            case 2:
                return ActivityResultRegistry.a();
            case 3:
                return DiffDevOAuthFactory.getDiffDevOAuth();
            case 4:
                return ImagePickerApi.Companion.h();
            case 5:
                return SharedPreferencesAsyncApi.Companion.h();
            default:
                return UrlLauncherApi.Companion.c();
        }
    }
}
