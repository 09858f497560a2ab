/*
 * Small file helpers, plus a progress recorder that publishes each tunnel step to the service's
 * static status, to the log and to a file in app storage. progress sets status and logs before it
 * touches storage, so the first two still happen when appContext is not yet set.
 */
package util;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import me.toptop.vpn.TopTopVpnService;

/** Чтение и закрытие файлов, учёт текущего шага туннеля. */
public final class ResourceUtils {
    public static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Closes the resource; a failure of close is added to cause as suppressed. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            // cause must not be null, because addSuppressed is called on it.
            cause.addSuppressed(closeFailure);
        }
    }

    /** Records the tunnel's current step in status and last-stage.txt, which outlives the process. */
    public static void progress(String stage) {
        TopTopVpnService.status = stage;
        Log.i("TopTopVpn", "шаг: " + stage);
        Context context = TopTopVpnService.appContext;
        if (context == null) return;
        try {
            // Files.write creates or truncates the file by default, so the file only ever holds
            // the latest stage.
            Files.write(new File(context.getFilesDir(), "last-stage.txt").toPath(),
                    stage.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            Log.e("TopTopVpn", "не удалось сохранить шаг: " + e.getMessage());
        }
    }
}
