/*
 * Reads the saved core error log from the app's files directory, trims surrounding whitespace and
 * keeps only its tail before answering the channel call. A missing, zero-length or unreadable file
 * produces an empty string, so the caller always gets a success reply. It returns Unit to satisfy
 * the Kotlin Function0 contract.
 */
package app.vpn.channel;

import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import me.toptop.vpn.MainActivity;
import me.toptop.vpn.TopTopVpnService;

import util.ResourceUtils;

/** coreLog: хвост core-error.log, не более 900 последних символов. */
public final class CoreLogSupplier implements Function0 {
    public final MethodChannel.Result result;
    public final MainActivity activity;

    public CoreLogSupplier(MethodChannel.Result methodResult, MainActivity mainActivity) {
        this.result = methodResult;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        Context appContext = this.activity.getApplicationContext();
        String errTail;
        try {
            File errFile = new File(appContext.getFilesDir(), "core-error.log");
            // The length check is on raw bytes, so a file holding only whitespace is still read
            // and then trims to an empty string.
            if (errFile.exists() && errFile.length() != 0L) {
                errTail = StringsKt.trim(ResourceUtils.readText(errFile)).toString();
                if (errTail.length() > 900) {
                    // Example: a trimmed text of 1000 characters keeps characters 100 through 999.
                    errTail = errTail.substring(errTail.length() - 900);
                }
            } else {
                errTail = "";
            }
        } catch (Throwable e) {
            // Any failure while reading is swallowed, so success below is still called.
            errTail = "";
        }
        this.result.success(errTail);
        return Unit.INSTANCE;
    }
}
