/*
 * Broadcast receiver that, on any broadcast it gets, starts the app's main activity in a new task.
 * FLAG_ACTIVITY_NEW_TASK is required when starting from a receiver context, and
 * FLAG_ACTIVITY_SINGLE_TOP reuses the activity if it is already on top.
 */
package game.mythdefense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnAlarmReceiver extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        Intent app = new Intent(context, main.class);
        app.addFlags(Intent.FLAG_FROM_BACKGROUND);
        app.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(app);
        return;
    }
}
