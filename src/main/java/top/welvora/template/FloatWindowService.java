/*
 * Lets callers start and stop this service with explicit intents from any Context, without holding
 * an instance; onBind returns null, so the service cannot be bound.
 */
package top.welvora.template;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 悬浮窗存在期间运行的服务：首个浮窗打开时启动，最后一个关闭时停止。
 */
public class FloatWindowService extends Service {

    public static void ensureStarted(Context ctx) {
        ctx.startService(new Intent(ctx, FloatWindowService.class));
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, FloatWindowService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
