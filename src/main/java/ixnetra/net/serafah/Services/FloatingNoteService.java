/*
 * Draws a note view through the window manager over other apps and fills it from each start
 * intent's title, subtitle and message extras. The first start with an intent inflates the view
 * and adds it. Later starts reuse the same view and only replace its text, so at most one note is
 * on screen. The close button and a tap on the text both call stopSelf, and onDestroy then removes
 * the view from the window manager.
 */
package ixnetra.net.serafah.Services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import ixnetra.net.serafah.MainActivity;
import ixnetra.net.serafah.R;

/**
 * The floating note: a pushed message shown over other apps (AppHelper.startFloatingService
 * starts it once the overlay permission is granted). Tapping the text opens the notes; the close
 * button removes it.
 */
public class FloatingNoteService extends Service {

    /**
     * Null until the first start with an intent; once set, it stays attached to the window manager
     * until onDestroy.
     */
    private View note;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no text to show, so nothing is drawn.
        if (intent == null) return START_NOT_STICKY;
        if (note == null) {
            note = LayoutInflater.from(this).inflate(R.layout.floating_note, null);
            note.findViewById(R.id.floating_close).setOnClickListener(v -> stopSelf());
            note.findViewById(R.id.floating_text).setOnClickListener(v -> {
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service
                // context.
                startActivity(new Intent(this, MainActivity.class).putExtra("isnote", "1")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                stopSelf();
            });
            // The overlay window type depends on the platform: TYPE_APPLICATION_OVERLAY from
            // Android O on, TYPE_PHONE before it. FLAG_NOT_FOCUSABLE leaves key input with the app
            // underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP;
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(note, params);
        }
        String subtitle = intent.getStringExtra("subtitle");
        ((TextView) note.findViewById(R.id.floating_title)).setText(intent.getStringExtra("title"));
        ((TextView) note.findViewById(R.id.floating_subtitle)).setText(subtitle);
        // A missing or empty subtitle hides its line, so no blank row remains.
        note.findViewById(R.id.floating_subtitle).setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) note.findViewById(R.id.floating_text)).setText(intent.getStringExtra("message"));
        // Not sticky: if the process is killed, the note is not redrawn.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (note != null) ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(note);
        super.onDestroy();
    }
}
