/*
 * Draws every home-screen instance of this widget from two values in the general settings, NOTE
 * and BALANCE, and wires its two buttons to MainActivity. updateAll lets app code redraw all
 * instances directly, while the system calls onUpdate itself when it refreshes them.
 */
package ixnetra.net.serafah.yrbso;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import ixnetra.net.serafah.MainActivity;
import ixnetra.net.serafah.R;
import ixnetra.net.serafah.util.SessionManager;

/**
 * Home-screen widget: the last note, the balance after the last operation, and shortcuts into
 * the app (its notes, or its main screen). AppHelper.updateNotesWidget and refreshBalanceWidget
 * keep the texts in the general settings and redraw it.
 */
public class NoteAppWidget extends AppWidgetProvider {

    public static final String NOTE = "widget_note";
    public static final String BALANCE = "widget_balance";

    /** Redraws every placed widget. */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A new provider instance is enough because onUpdate keeps no state. The ids are all the
        // instances placed for this provider.
        new NoteAppWidget().onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, NoteAppWidget.class)));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        SessionManager session = new SessionManager(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.note_app_widget);
        // Texts that were never set read as "", so a new widget shows blank fields.
        views.setTextViewText(R.id.appwidget_text, session.getGeneral(NOTE));
        views.setTextViewText(R.id.appwidget_balance, session.getGeneral(BALANCE));
        // Request codes 1 and 0 keep the two PendingIntents apart. The intents differ only in an
        // extra, which PendingIntent matching ignores, so with a shared code FLAG_UPDATE_CURRENT
        // would give both buttons the same extras.
        views.setOnClickPendingIntent(R.id.appwidget_notes, open(context, 1, true));
        views.setOnClickPendingIntent(R.id.appwidget_open, open(context, 0, false));
        manager.updateAppWidget(ids, views);
    }

    private static PendingIntent open(Context context, int request, boolean notes) {
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (notes) intent.putExtra("isnote", "1");
        return PendingIntent.getActivity(context, request, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
