/*
 * Translates the notification's button broadcasts into service commands: each of the next,
 * previous, play and close actions becomes an intent to MusicPlayerService carrying the matching
 * "action" extra, which onStartCommand dispatches on. Broadcasts with any other action are
 * ignored.
 */
package uz.thunder.shohruhxonqoshiqlari;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationBroadcast extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("TAG",""+intent.getAction());
        // Each branch uses startService, which creates the service if it is not running and
        // delivers the intent to onStartCommand.
        if (intent.getAction().equals(MusicPlayerService.ACTION_NEXT))
        {
            Intent serviceIntent = new Intent(context, MusicPlayerService.class);
            serviceIntent.putExtra("action","next");
            context.startService(serviceIntent);

        }
        else if (intent.getAction().equals(MusicPlayerService.ACTION_PREVIOUS))
        {
            Intent serviceIntent = new Intent(context, MusicPlayerService.class);
            serviceIntent.putExtra("action","previous");
            context.startService(serviceIntent);
        }
        else if (intent.getAction().equals(MusicPlayerService.ACTION_PLAY))
        {
            Intent serviceIntent = new Intent(context, MusicPlayerService.class);
            serviceIntent.putExtra("action","play");
            context.startService(serviceIntent);
        }
        else if (intent.getAction().equals(MusicPlayerService.ACTION_CLOSE))
        {
            Intent serviceIntent = new Intent(context, MusicPlayerService.class);
            serviceIntent.putExtra("action","close");
            context.startService(serviceIntent);
        }
    }
}
