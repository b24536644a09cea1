/*
 * Drives an audio playlist screen through Robolectric the way a user would, with subclasses naming
 * the screen class, its id, the manager's playlist and how to read the manager's status. Before
 * each test a ServiceHost is created and a StreamServer serves src/main/assets on the port of the
 * live stream URL. The helpers open a screen, tap rows, click views, menus and context menus, and
 * settle the host after each step so that asynchronous work can land. After each test the stream
 * server stops, every screen still open is torn down, and the host is destroyed last.
 */
package com.mivorio.dev455392.app680765;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Drives an audio playlist screen as a user does, with its services hosted and the stream server up. */
abstract class AudioScreenTestBase<A extends Activity> {
    /**
     * Common prefix of the app's action and extra names, which are built by appending to it.
     */
    static final String P = "com.mivorio.dev455392.app680765.";

    /**
     * Holds every controller that open() created; close() removes one, and stopHost() destroys
     * whatever is left.
     */
    final List<ActivityController<A>> screens = new ArrayList<>();
    ServiceHost host;
    StreamServer streamServer;

    abstract Class<A> screenClass();

    /** The screen's name, which its playlist file and manager broadcasts carry. */
    abstract String screenId();

    /** The playlist the screen's manager holds. */
    abstract Playlist managerPlaylist();

    abstract PlaylistStatus managerStatus(Activity screen);

    /** What the screen says when the info of a track cannot be had. */
    String errorToast(Activity screen, String title) {
        return screen.getString(R.string.unable_to_get_track_info);
    }

    @Before
    public void startHost() throws Exception {
        host = new ServiceHost();
        // The port is read from the app's own live stream URL so that the app's stream requests
        // reach this local server; Uri.getPort() gives -1 when the URL names no port.
        int port = android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.stream_server_live_url)).getPort();
        // The relative path resolves against the working directory, so tests must run from the
        // module directory for the assets to be found.
        streamServer = StreamServer.start(port, new File("src/main/assets"));
    }

    @After
    public void stopHost() {
        // The server stops before the screens so that no screen keeps streaming while it is torn
        // down; the host goes last because screens may still be bound to its services.
        streamServer.stop();
        for (ActivityController<A> screen : screens) {
            screen.pause().stop().destroy();
        }
        host.destroy();
    }

    /** Opens the screen and waits until its playlist is listed. */
    A open() throws InterruptedException {
        ActivityController<A> controller = Robolectric.buildActivity(screenClass()).setup();
        screens.add(controller);
        A screen = controller.get();
        // Ready means the adapter is set and lists exactly four rows, the track count of every
        // playlist these screens load.
        host.await(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 4);
        host.settle(200);
        return screen;
    }

    /** Leaves the screen as a user does, so the next open is a later start. */
    void close(A screen) throws InterruptedException {
        for (ActivityController<A> controller : screens) {
            if (controller.get() == screen) {
                // The full pause, stop and destroy sequence means the next open() runs a fresh
                // create rather than a resume.
                controller.pause().stop().destroy();
                // Removing inside the for-each is allowed only because break follows at once;
                // continuing the loop after the removal would throw
                // ConcurrentModificationException.
                screens.remove(controller);
                break;
            }
        }
        host.settle(200);
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    void tapRow(A screen, int position) throws InterruptedException {
        RecyclerView list = list(screen);
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out at 480 by 800 first; a row that falls outside that area has no holder, and the click
        // then throws NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle(100);
    }

    void click(A screen, int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        host.settle(100);
    }

    void menu(A screen, int id) throws InterruptedException {
        // Sends the item to the screen's options-menu handling through its shadow, with no visible
        // menu involved.
        shadowOf(screen).clickMenuItem(id);
        host.settle(100);
    }

    /** Picks an entry of a row's context menu: the group names the action, the item id the row. */
    void contextMenu(A screen, int group, int position) throws InterruptedException {
        // The row position travels as the item id and the action as the group id, so the screen's
        // onContextItemSelected has to read the row from getItemId().
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle(200);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    AudioService audio() {
        return host.get(AudioService.class);
    }

    static Intent nextActivity(Activity screen) {
        // Runs queued main-thread work first so that a startActivity posted by a click is
        // recorded; the result is null when no activity was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Waits for the track info dialog to show a title that starts so, and returns the dialog. */
    Dialog awaitTrackInfo(String title) throws InterruptedException {
        // Polls until the latest dialog is a showing AlertDialog whose title_text begins with the
        // given text; this is a prefix match, so a title with a suffix still matches.
        host.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && ((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith(title);
        });
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
