/*
 * Drives MainActivity under Robolectric through each user path: typed addresses fetched from a
 * local HttpServer, saved archives opened as "local." names, the current file, view, share and
 * search intents, menu choices, page errors and recreation. Helpers type into urlEdit and press
 * Enter, poll the main looper until a condition holds, and read the options menu out of the
 * window's panel state by reflection. assertShows compares the current file with the expected XML,
 * and the WebView's last page with what a new ReaderCore builds for the same template and schema.
 * Two tests write that page to disk and render it in a headless chromium process to check what the
 * page script produces.
 */
package com.zenvetec.xmlreaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenvetec.xmlreaderlite.core.PathManager;
import com.zenvetec.xmlreaderlite.core.ReaderCore;
import com.zenvetec.xmlreaderlite.utils.DatabaseManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The download test serves this text with its declaration changed to iso-8859-1, yet still
     * expects exactly this text, UTF-8 declaration included, in the current file.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed><item id=\"1\">News</item></feed>";
    /**
     * Checked together by assertDocumentActionsVisible: all four must be hidden before a document
     * is shown and visible once one is.
     */
    private static final int[] DOCUMENT_ACTIONS =
            {R.id.menu_item_share, R.id.templateAction, R.id.schemasAction, R.id.searchAction};

    @Before
    public void loadPackagesForHoloEverywhere() throws Exception {
        // HoloEverywhere's LayoutInflater looks these packages up, which a JVM knows only once a
        // class of each was loaded.
        for (String name : new String[] {"android.webkit.WebView", "android.view.View",
                "android.widget.TextView", "android.support.v4.view.ViewCompat",
                "org.holoeverywhere.widget.EditText"}) {
            // Passing false loads each class without running its static initializer; loading alone
            // is what makes its package known.
            Class.forName(name, false, MainActivity.class.getClassLoader());
        }
        // The reader-core folder is a real path on this machine: each test starts without it.
        delete(currentFile(RuntimeEnvironment.getApplication()).getParentFile());
    }

    /**
     * Depth first, because File.delete removes only empty folders; listFiles returns null for a
     * plain file or a missing path, which ends the recursion, and a failed delete is ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** The action bar's menu, which HoloEverywhere builds without Activity.onCreateOptionsMenu. */
    private static Menu optionsMenu(MainActivity activity) throws Exception {
        // Runs the tasks already posted to the main looper, so visibility changes queued there are
        // applied before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Window window = activity.getWindow();
        // getPanelState is not part of the public Window API, so it is looked up on the window's
        // runtime class and opened with setAccessible.
        Method getPanelState = window.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        getPanelState.setAccessible(true);
        Object panel = getPanelState.invoke(window, Window.FEATURE_OPTIONS_PANEL, false);
        // The panel state keeps the menu it built in a private field named menu.
        Field menu = panel.getClass().getDeclaredField("menu");
        menu.setAccessible(true);
        return (Menu) menu.get(panel);
    }

    private static void assertDocumentActionsVisible(MainActivity activity, boolean visible) throws Exception {
        Menu menu = optionsMenu(activity);
        for (int id : DOCUMENT_ACTIONS) {
            assertEquals(visible, menu.findItem(id).isVisible());
        }
    }

    /**
     * A single Enter key-down is how an address, a "local." name or "current.xml" is submitted; no
     * key-up is sent.
     */
    private static void enter(MainActivity activity, String text) {
        TextView urlEdit = (TextView) activity.findViewById(R.id.urlEdit);
        urlEdit.setText(text);
        urlEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Up to 200 rounds 50 ms apart, about 10 seconds in all. Each round first idles the main
     * looper, so results that background work posted back are delivered before the condition is
     * tested; after the last round the test fails with "timed out".
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static File currentFile(Context context) {
        return new File(PathManager.getCurrentXMLFilePath(context));
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(org.holoeverywhere.R.id.message)).getText().toString();
    }

    /** The current file holds xml and the WebView got the page ReaderCore builds from it. */
    private static void assertShows(MainActivity activity, String xml,
            ReaderCore.TEMPLATE template, ReaderCore.SCHEMA schema) throws Exception {
        assertEquals(xml, read(currentFile(activity)));
        ShadowWebView.LoadDataWithBaseURL page = webView(activity).getLastLoadDataWithBaseURL();
        assertEquals(PathManager.getBasePath(activity), page.baseUrl);
        // The expected page is built by a new ReaderCore on the same activity, so the check holds
        // whatever the template contains, as long as the WebView got exactly that string.
        assertEquals(new ReaderCore(activity).loadCurrentUrlToTemplate(template, schema), page.data);
        // The script is referenced by a relative path, which resolves against the base URL checked
        // above.
        assertTrue(page.data.contains("<script src=\"xmlreader.js\"></script>"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webView).getVisibility());
    }

    /** Starts the app and opens xml as the saved archive "Saved". */
    private static ActivityController<MainActivity> showSaved(String xml) {
        // setup takes the activity through create, start, resume and visible, so the views and the
        // database exist before the archive is stored and its name entered.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Stored with a capital S and entered as "local.Saved"; DatabaseManagerTest shows that
        // names are kept in lower case and matched in any case.
        new DatabaseManager(controller.get()).insertNewLocalFile("Saved", xml);
        enter(controller.get(), "local.Saved");
        return controller;
    }

    /** Picks an item of the menu action's list dialog. */
    private static void choose(MainActivity activity, int action, int which) throws Exception {
        // The item goes through onMenuItemSelected with the options panel id, as a tap on it
        // would, and the action is expected to answer with a list dialog.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(activity).findItem(action));
        ListView list = ((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A null view with which as both position and id; the tests expect position 1 of the
        // template list to be TEXT_ONLY and position 4 of the theme list to be MATRIX.
        list.performItemClick(null, which, which);
    }

    /** The DOM that headless Chromium makes of the WebView's page with script appended, at the page's base. */
    private static String renderInChromium(MainActivity activity, String script) throws Exception {
        // page.html goes into the reader-core folder, where ResourceManager installs the page
        // files, so the page's relative script and style links resolve there as they do in the
        // WebView.
        File page = new File(currentFile(activity).getParentFile(), "page.html");
        // The script is appended after the page's own markup, so it runs after the page's scripts
        // have been parsed.
        String data = webView(activity).getLastLoadDataWithBaseURL().data + script;
        Files.write(page.toPath(), data.getBytes(StandardCharsets.UTF_8));
        // --allow-file-access-from-files lets the file: page load its neighbours,
        // --virtual-time-budget=5000 lets timers such as the 1000 ms search delay fire before
        // --dump-dom prints the DOM, and a fresh user-data-dir keeps each run apart; stderr is
        // discarded.
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--no-first-run", "--disable-background-networking", "--disable-component-update",
                "--disable-sync", "--user-data-dir=" + Files.createTempDirectory("chromium"),
                "--allow-file-access-from-files", "--virtual-time-budget=5000", "--dump-dom",
                page.toURI().toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The \A delimiter makes next return all of stdout at once; reading it before waitFor
        // keeps chromium from blocking on a full output pipe.
        String dom = new Scanner(chromium.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        chromium.waitFor();
        return dom;
    }

    @Test
    public void startShowsAnEmptyFieldAndHidesTheDocumentActions() throws Exception {
        // No intent data is given, so nothing is loaded: the field stays empty, the WebView is
        // GONE and the document actions are hidden.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", ((TextView) activity.findViewById(R.id.urlEdit)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.webView).getVisibility());
        assertDocumentActionsVisible(activity, false);
    }

    /** A server on this machine that answers /feed.xml with body after delayMillis. */
    private static HttpServer serve(String body, long delayMillis) throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress; a backlog of 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            try {
                // The delay runs on the server's handler thread and holds the response back, which
                // gives the cancel test time to cancel first.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is that of the UTF-8 bytes, so the client reads exactly the body and no
            // more.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void typedAddressIsDownloadedIntoTheCurrentFileAndShown() throws Exception {
        // Because the declaration served differs from the one asserted, the test only passes if
        // the current file holds the document as the app stores it, not a byte copy of the
        // response.
        HttpServer server = serve(XML.replace("UTF-8", "iso-8859-1"), 0);
        try {
            String address = "127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            for (String typed : new String[] {"http://" + address, address}) {
                MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
                enter(activity, typed);
                // The download finishes off the main thread, so the looper is idled until a page
                // reaches the WebView.
                await(() -> webView(activity).getLastLoadDataWithBaseURL() != null);
                assertEquals("http://" + address, ((TextView) activity.findViewById(R.id.urlEdit)).getText().toString());
                assertShows(activity, XML, ReaderCore.TEMPLATE.DEFAULT, ReaderCore.SCHEMA.DEFAULT);
                assertDocumentActionsVisible(activity, true);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheLoadingDialogCancelsTheDownload() throws Exception {
        // A 1000 ms answer delay keeps the request pending while the loading dialog is cancelled.
        HttpServer server = serve(XML, 1000);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            enter(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml");
            // Right after Enter, the newest dialog is the loading dialog.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            loading.cancel();
            // 2500 ms is well past the 1000 ms delay, so a download that was not cancelled would
            // have finished and written the current file by now.
            Thread.sleep(2500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(null, webView(activity).getLastLoadDataWithBaseURL());
            // The @Before step removed the reader-core folder, so a current file here could only
            // come from this download.
            assertFalse(currentFile(activity).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedDownloadShowsTheErrorAndHidesTheActions() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing is expected to listen on port 1, so the connection fails and the error path
        // runs.
        enter(activity, "http://127.0.0.1:1/feed.xml");
        String error = activity.getString(R.string.loadingError);
        // The message view is checked for null first, since the newest dialog may not be the error
        // dialog yet and may have no message view.
        await(() -> ShadowDialog.getLatestDialog().findViewById(org.holoeverywhere.R.id.message) != null
                && error.equals(dialogMessage()));
        assertDocumentActionsVisible(activity, false);
        assertEquals(null, webView(activity).getLastLoadDataWithBaseURL());
    }

    @Test
    public void localNameOpensTheSavedArchive() throws Exception {
        String xml = "<notes><note>Saved</note></notes>";
        assertShows(showSaved(xml).get(), xml, ReaderCore.TEMPLATE.DEFAULT, ReaderCore.SCHEMA.DEFAULT);
    }

    @Test
    public void currentXmlShowsTheCurrentFileAgain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The reader-core folder removed in @Before must exist again after setup for this write to
        // succeed.
        Files.write(currentFile(activity).toPath(), XML.getBytes(StandardCharsets.UTF_8));
        enter(activity, "current.xml");
        assertShows(activity, XML, ReaderCore.TEMPLATE.DEFAULT, ReaderCore.SCHEMA.DEFAULT);
    }

    @Test
    public void viewIntentFromAnotherAppShowsThatFile() throws Exception {
        // The file sits outside the app and is handed over as a file: Uri with ACTION_VIEW, as
        // another app would; its text is expected to end up in the current file and on screen.
        File opened = File.createTempFile("opened", ".xml");
        String xml = "<opened>From another app</opened>";
        Files.write(opened.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(opened), "application/xml");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertShows(activity, xml, ReaderCore.TEMPLATE.DEFAULT, ReaderCore.SCHEMA.DEFAULT);
    }

    @Test
    public void templateChoiceReloadsWithTheChosenTemplate() throws Exception {
        MainActivity activity = showSaved(XML).get();
        // Position 1 of the template list is expected to be TEXT_ONLY, whose page marks the
        // document with class text-only.
        choose(activity, R.id.templateAction, 1);
        assertShows(activity, XML, ReaderCore.TEMPLATE.TEXT_ONLY, ReaderCore.SCHEMA.DEFAULT);
        assertTrue(webView(activity).getLastLoadDataWithBaseURL().data.contains("class=\"text-only\""));
    }

    @Test
    public void themeChoiceReloadsWithTheChosenTheme() throws Exception {
        MainActivity activity = showSaved(XML).get();
        // Position 4 of the theme list is expected to be MATRIX, whose page carries its own label
        // text.
        choose(activity, R.id.schemasAction, 4);
        assertShows(activity, XML, ReaderCore.TEMPLATE.DEFAULT, ReaderCore.SCHEMA.MATRIX);
        assertTrue(webView(activity).getLastLoadDataWithBaseURL().data.contains("Matrix: green on black"));
    }

    @Test
    public void shareIntentCarriesAReadableCopyOfTheCurrentFile() throws Exception {
        MainActivity activity = showSaved(XML).get();
        // The share history model of ActionBarSherlock holds the intent the share item sends.
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        // The model class is not public API, so get and getIntent are reached by reflection and
        // made accessible.
        Method get = model.getMethod("get", Context.class, String.class);
        Method getIntent = model.getMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        // get is static, so null is passed as the receiver; the model it returns holds the intent
        // the share item was given.
        Intent share = (Intent) getIntent.invoke(get.invoke(null, activity, null));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File copy = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The copy must sit in getExternalFilesDir(null), where other apps can read it, be a
        // different file from the current one, and hold the same text.
        assertEquals(activity.getExternalFilesDir(null), copy.getParentFile());
        assertNotEquals(currentFile(activity), copy);
        assertEquals(XML, read(copy));
    }

    @Test
    public void searchIntentCallsThePageSearchWithTheQuotedQuery() throws Exception {
        // Rotated before any document is loaded, the search action shows and a search does nothing.
        ActivityController<MainActivity> empty = Robolectric.buildActivity(MainActivity.class).setup().recreate();
        assertTrue(optionsMenu(empty.get()).findItem(R.id.searchAction).isVisible());
        // With no document loaded, the search intent must load no URL at all.
        empty.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "hi"));
        assertEquals(null, webView(empty.get()).getLastLoadedUrl());
        ActivityController<MainActivity> controller = showSaved(XML);
        // The query's own quotes must reach the page escaped with a backslash inside the
        // double-quoted JavaScript string, so they cannot end the literal early.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "say \"hi\""));
        assertEquals("javascript:$.xmlReader.search(\"say \\\"hi\\\"\")",
                webView(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void pageErrorShowsItsMessage() throws Exception {
        MainActivity activity = showSaved("<broken>").get();
        // The activity registers its JavascriptManager under the name Android, the same name the
        // page calls as window.Android.
        MainActivity.JavascriptManager bridge =
                (MainActivity.JavascriptManager) webView(activity).getJavascriptInterface("Android");
        // The WebView calls the bridge on a thread of its own.
        FutureTask<Void> call = new FutureTask<>(() -> bridge.showError("The document is not well-formed XML."), null);
        new Thread(call).start();
        // get waits for the bridge call to return; idling the looper afterwards runs whatever it
        // posted to the main thread, so the dialog is shown.
        call.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The document is not well-formed XML.", dialogMessage());
    }

    @Test
    public void recreationRebuildsTheShownDocument() throws Exception {
        ActivityController<MainActivity> controller = showSaved(XML);
        // recreate destroys and rebuilds the activity; the new instance must show the same page
        // and keep the actions visible without the name being entered again.
        MainActivity recreated = controller.recreate().get();
        assertShows(recreated, XML, ReaderCore.TEMPLATE.DEFAULT, ReaderCore.SCHEMA.DEFAULT);
        assertDocumentActionsVisible(recreated, true);
    }

    @Test
    public void pageRendersTheDocumentAndMarksSearchMatches() throws Exception {
        // The escaped ampersand checks that entities survive rendering, and the lowercase query
        // "you" must mark "You", so the search ignores case.
        MainActivity activity = showSaved("<catalog lang=\"en\"><book>XML &amp; You</book></catalog>").get();
        String tree = renderInChromium(activity,
                "<script>setTimeout(function () { $.xmlReader.search('you'); }, 1000);</script>");
        assertTrue(tree.contains("&lt;catalog <span class=\"attribute-name\">lang</span>=\"<span class=\"attribute-value\">en</span>\"&gt;"));
        assertTrue(tree.contains("<div class=\"text\">XML &amp; <mark class=\"match\">You</mark></div>"));
        // Choosing the text-only template replaces the WebView's last page, which is rendered
        // again with no script added.
        choose(activity, R.id.templateAction, 1);
        assertTrue(renderInChromium(activity, "").contains("<div id=\"document\" class=\"text-only\"><p class=\"text\">XML &amp; You</p></div>"));
    }

    @Test
    public void pageReportsAMalformedDocumentToTheApp() throws Exception {
        // The appended script replaces window.Android with a stub that writes the message into a
        // body attribute, so the error shows up in the dumped DOM.
        String dom = renderInChromium(showSaved("<catalog><book></catalog>").get(), "<script>window.Android = "
                + "{showError: function (message) { document.body.setAttribute('data-error', message); }};</script>");
        assertTrue(dom.contains("data-error=\"The document is not well-formed XML.\""));
    }
}
