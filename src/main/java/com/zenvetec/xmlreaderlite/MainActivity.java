/*
 * Drives a single-screen XML reader that renders a document into a WebView. It can be fed by a
 * file opened from another app, a typed web address fetched in the background, a saved archive
 * looked up by name, or the previously stored current file. Every route ends in
 * loadCurrentXmlFile, which asks ReaderCore for HTML built from the chosen template and schema and
 * loads it with a JavaScript bridge attached. The fetch task reports back through the
 * ConnectionListener callbacks. The firstRun and xmlLoaded flags decide which menu items show and
 * whether the page is rebuilt after the activity is recreated.
 */
package com.zenvetec.xmlreaderlite;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.zenvetec.xmlreaderlite.core.ConnectionListener;
import com.zenvetec.xmlreaderlite.core.ConnectionObservable;
import com.zenvetec.xmlreaderlite.core.PathManager;
import com.zenvetec.xmlreaderlite.core.ReaderCore;
import com.zenvetec.xmlreaderlite.core.UrlManager;
import com.zenvetec.xmlreaderlite.domain.LocalBookmarkFile;
import com.zenvetec.xmlreaderlite.utils.DatabaseManager;
import com.zenvetec.xmlreaderlite.utils.ResourceManager;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.json.JSONObject;

/**
 * Registers itself with each UrlManager it starts, so requestSuccessfull and requestFailed run
 * when a download finishes.
 */
public class MainActivity extends Activity implements ConnectionListener {

    /**
     * Activities constants
     */
    private static Integer FAVORITE_ACTIVITY = 1;
    private static Integer ARCHIVE_ACTIVITY = 2;


    /**
     * Advertice object for in-app publicity.
     */
    private AdView adView;

    /**
     * True if main menu items must be hidden.
     */
    private boolean disableMenus;

    /**
     * First Run. True if the first time the app is invoked.
     */
    private boolean firstRun;

    /**
     * Share action provider for the current xml file.
     */
    private ShareActionProvider mShareActionProvider;

    /**
     * Progress dialog for long runnnig operations.
     */
    private ProgressDialog progressDialog;

    /**
     * Reader Core. Responsible of all the logic and business rules of the app.
     */
    private ReaderCore readerCore;

    /**
     * Values of the selected Schema to load the xml.
     */
    private ReaderCore.SCHEMA selectedSchema;
    /**
     * Values of the selected Template to load the xml.
     */
    private ReaderCore.TEMPLATE selectedTemplate;

    /**
     * Text field for url .
     */
    private EditText urlEdit;
    /**
     * Object for the URLManager.
     */
    private UrlManager urlManager;
    /**
     * True of a Xml file was already loaded in the webview.
     */
    private Boolean xmlLoaded;
    /**
     * WebView for reading structured documents.
     */
    private WebView xmlWebView;
    /**
     * Names of the Schemas.
     */
    private String[] schemas = null;

    /**
     * Names of the Templates.
     */
    private String[] templates = null;

    /**
     * On a fresh launch the menu flags are set here. On recreation they keep their default false
     * values until onRestoreInstanceState copies the saved ones back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setHomeButtonEnabled(true);

        // clears the webview reference
        xmlWebView = null;


        // determines if the app is being started or resumed
        xmlLoaded = false;
        // A null bundle means a fresh start, so the first menu build hides the document-only
        // actions.
        if (savedInstanceState == null) {
            disableMenus = true;
            firstRun = true;
        }

        // initializes template and schemas arrays
        schemas = getResources().getStringArray(
                R.array.themesArray);
        templates = getResources().getStringArray(
                R.array.templatesArray);
        // Each recreation starts again from the default template and schema, because neither
        // choice is saved in the bundle.
        selectedSchema = ReaderCore.SCHEMA.DEFAULT;
        selectedTemplate = ReaderCore.TEMPLATE.DEFAULT;

        // initializes the ReaderCore
        readerCore = new ReaderCore(this);
        // fills the reader-core folder with the page files before anything reads or writes there
        new ResourceManager(this).installReaderCore();

        // loads the url input edit text
        urlEdit = (EditText) findViewById(R.id.urlEdit);
        urlEdit.setText("");
        // Pressing enter in the address field starts a load of whatever text it holds.
        urlEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    loadUrl();
                }
                // Returning false leaves the key event unconsumed, so the field's own handling
                // still runs; the ACTION_DOWN check keeps the key-up half from loading a second
                // time.
                return false;
            }
        });

        adView = (AdView) this.findViewById(R.id.ad);
        adView.loadAd(new AdRequest());

        // checks if the app was opened from a file manager
        Intent intent = getIntent();
        Uri data = intent.getData();
        String action = intent.getAction();
        String type = intent.getType();
        // Only VIEW intents with an XML MIME type are handled, either text/xml or application/xml;
        // any other launch leaves an empty address field.
        if (Intent.ACTION_VIEW.equals(action) && type != null) {
            if (type.equals("text/xml")
                    || type.equals("application/xml")) {
                // Clearing firstRun means the next menu build keeps share, template, schema and
                // search visible for the opened file.
                firstRun = false;
                disableMenus = true;
                invalidateOptionsMenu();
                this.showLoadingDialog();
                // Putting current.xml in the field means a later template or schema choice, which
                // calls loadUrl, re-renders this copied file instead of fetching anything.
                urlEdit.setText("current.xml");
                Log.i("inicializados desde fuera", data.toString());
                ResourceManager rmanager = new ResourceManager(this);
                // The external content is copied into the current file before rendering, because
                // loadCurrentXmlFile only reads that file.
                rmanager.copyExternalUriFileToCurrent(data);
                loadCurrentXmlFile();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // xmlLoaded was reset to false in onCreate, and it becomes true again here only if a
        // document was showing before recreation.
        xmlLoaded = savedInstanceState.getBoolean("xml_loaded");
        firstRun = savedInstanceState.getBoolean("first_run");
        disableMenus = savedInstanceState.getBoolean("disable_menus");
        invalidateOptionsMenu();
        // The WebView content is not kept across recreation, so the page is rebuilt from the
        // current file behind a fresh spinner.
        if (xmlLoaded) {
            showLoadingDialog();
            loadCurrentXmlFile();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these three flags survive recreation; the address text and the selected template
        // and schema are not stored here.
        outState.putBoolean("xml_loaded", xmlLoaded);
        outState.putBoolean("first_run", firstRun);
        outState.putBoolean("disable_menus", disableMenus);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);

        // A download still running is cancelled and this activity is detached from the task, so no
        // callback arrives for a stopped activity.
        if (urlManager != null) {
            if (urlManager.getStatus() == AsyncTask.Status.RUNNING) {
                urlManager.cancel(true);
            }
            urlManager.removeListener(this);
        }

        // dismisses any dialog if still exists
        if (progressDialog != null) {
            // The dialog is dismissed so that it is not left attached to the stopped window.
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls see this search instead of the
        // launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * xmlWebView is only assigned by loadCurrentXmlFile, so a search before any document is
     * loaded does nothing.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && xmlWebView != null) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // the query is quoted as a javascript string literal
            xmlWebView.loadUrl("javascript:$.xmlReader.search(" + JSONObject.quote(query) + ")");
        }
    }

    /**
     * Manages the urls depending if is a external call, from
     * local database or a internet request.
     */
    public void loadUrl() {

        // The spinner shown here is dismissed by the WebView reaching 100 percent progress, by
        // requestFailed, by a JavaScript error or by onStop.
        showLoadingDialog();

        // Only the lowercased copy is used to test prefixes; the fetch below passes the text as
        // typed, so case in the path is kept.
        String requestString = urlEdit.getText().toString()
                .toLowerCase();
        if (requestString.startsWith("http://")
                || requestString.startsWith("https://")) {
            // The task downloads in the background and answers through requestSuccessfull or
            // requestFailed.
            urlManager = new UrlManager(this, urlEdit
                    .getText().toString());
            urlManager.addListener(this);
            urlManager.execute("");
        } else if (requestString.startsWith("local.")) {

            DatabaseManager dbmanager = new DatabaseManager(this);
            // Every occurrence of local. is removed from the lowercased text, so Local.Notes looks
            // up the archive named notes.
            String archiveName = urlEdit.getText().toString().toLowerCase()
                    .replace("local.", "");
            LocalBookmarkFile localFile = dbmanager.getArchiveWithName(archiveName);
            if (localFile != null) {
                disableMenus = true;
                invalidateOptionsMenu();
                ResourceManager rmanager = new ResourceManager(
                        this);
                // The archive's stored content overwrites the current file, so rendering and
                // sharing both use it.
                rmanager.saveXmlStringToCurrentXml(localFile.getContent());
                xmlLoaded = true;
                loadCurrentXmlFile();

            } else {
                // An unknown name takes the same path as a failed download: error dialog and menus
                // hidden again.
                requestFailed("unknown archive", null);
            }

        } else if (requestString.equalsIgnoreCase("current.xml")) {
            // The current file is rendered again as it is, with no fetch and no database lookup.
            disableMenus = true;
            invalidateOptionsMenu();
            loadCurrentXmlFile();
        } else {
            urlEdit.setText("http://"
                    + urlEdit.getText().toString());
            urlManager = new UrlManager(this, urlEdit
                    .getText().toString());
            urlManager.addListener(this);
            urlManager.execute("");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater()
                .inflate(R.menu.main, menu);
        MenuItem actionItem = menu.findItem(R.id.menu_item_share);

        // The provider is kept in a field so that setShareIntent can later give it a new intent
        // once the current file changes.
        mShareActionProvider = (ShareActionProvider) actionItem
                .getActionProvider();
        // With a null history file name the provider keeps no share history on disk.
        mShareActionProvider.setShareHistoryFileName(null);
        setShareIntent();

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.searchAction).getActionView();
        // Linking the searchable info sends submitted queries back to this activity as
        // ACTION_SEARCH intents, which arrive through onNewIntent.
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);

        // On a first run, or after a failure set firstRun again, no document is showing. Share,
        // template, schema and search are hidden because each one acts on the rendered file.
        if (firstRun) {
            MenuItem shareItem = menu.findItem(R.id.menu_item_share);
            shareItem.setVisible(false);

            MenuItem templateItem = menu.findItem(R.id.templateAction);
            templateItem.setVisible(false);

            MenuItem schemaItem = menu.findItem(R.id.schemasAction);
            schemaItem.setVisible(false);

            MenuItem searchItem = menu.findItem(R.id.searchAction);
            searchItem.setVisible(false);

            // The flag is cleared here, so only the next menu build after a launch or a failure
            // hides these items; a later invalidateOptionsMenu shows them again.
            firstRun = false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true keeps the menu shown after it has been built; visibility is set only in
        // onCreateOptionsMenu.
        return true;
    }

    /**
     * Builds a send intent for the prepared copy of the current XML file and gives it to the share
     * provider. It runs both when the menu is built and every time a document is loaded.
     */
    private void setShareIntent() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        ResourceManager manager = new ResourceManager(this);
        Uri uri =
                Uri.fromFile(new File(manager.prepareCurrentXmlForShare()));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("text/Message");
        // The menu may not be built yet when a document loads, so the provider can still be null
        // here.
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.templateAction:
                this.showTemplateSelector();
                break;
            case R.id.schemasAction:
                this.showThemeSelector();
                break;
            // The home button is consumed and does nothing, so it does not fall through to the
            // default handling.
            case android.R.id.home:
                break;
            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void requestSuccessfull(String response, @SuppressWarnings("rawtypes") ConnectionObservable obsObj) {

        // Clearing the flags and invalidating the menu lets the rebuilt action bar show the
        // document actions.
        disableMenus = false;
        invalidateOptionsMenu();

        this.loadCurrentXmlFile();

        // xmlLoaded is set only after rendering has started, so a later recreation knows to
        // rebuild the page.
        xmlLoaded = true;

    }

    /**
     * Renders whatever the current file holds; every load route calls it, and it needs ReaderCore
     * and the installed reader-core files from onCreate.
     */
    public void loadCurrentXmlFile() {
        setShareIntent();
        // The field is cleared so that a later spinner cancel or onStop does not act on a finished
        // download task.
        urlManager = null;
        xmlWebView = (WebView) findViewById(R.id.webView);
        xmlWebView.setVisibility(View.VISIBLE);
        xmlWebView.getSettings().setJavaScriptEnabled(true);
        xmlWebView.getSettings().setSupportZoom(true);
        xmlWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        xmlWebView.getSettings().setBuiltInZoomControls(true);
        // The loading spinner stays up until the page reports full progress of 100.
        xmlWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                Log.i("load progress", "progress: " + progress);
                if (progress == 100 && progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
        // ReaderCore merges the current XML with the selected template and schema into the HTML
        // string loaded below.
        String data =
                this.readerCore.loadCurrentUrlToTemplate(selectedTemplate,
                        selectedSchema);

        // Page scripts reach JavascriptManager under the name Android, for example to report an
        // error through showError.
        xmlWebView.addJavascriptInterface(new JavascriptManager(this),
                "Android");
        // The base URL from PathManager lets the page resolve relative links to its scripts and
        // styles.
        xmlWebView.loadDataWithBaseURL(PathManager.getBasePath(this), data,
                "text/html", "utf-8", null);

    }

    @Override
    public void requestFailed(String errorMessage, @SuppressWarnings("rawtypes") ConnectionObservable obsObj) {

        // The failed task is dropped so that a later cancel or onStop does not touch it.
        urlManager = null;

        // dismisses any dialog if still exists
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // builds up the AlertDialog
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
        errorDialog.setTitle(getString(R.string.infoLabel));
        errorDialog.setMessage(getString(R.string.loadingError));
        errorDialog.setNegativeButton(
                getString(R.string.aceptLabel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        errorDialog
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });

        // creates the dialog
        errorDialog.create().show();
        // Setting firstRun again makes the menu rebuilt by invalidateOptionsMenu hide the document
        // actions once more.
        disableMenus = true;
        firstRun = true;
        invalidateOptionsMenu();
    }

    /**
     * Download progress is ignored; the user only sees the indeterminate spinner.
     */
    @Override
    public void progressUpdate(Integer... args) {
    }

    /**
     * The list items come from the themes array. The tapped index picks the SCHEMA constant at the
     * same position, so item 2 selects values()[2], and the array must not have more entries than
     * the enum.
     */
    public void showThemeSelector() {
        // builds up the AlertDialog
        AlertDialog.Builder schemaSelector = new AlertDialog.Builder(this);
        schemaSelector.setTitle(getString(R.string.schemasLabel));
        schemaSelector.setItems(schemas, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedSchema = ReaderCore.SCHEMA.values()[which];

                // Reloading runs loadUrl on the current field text again: current.xml re-renders
                // the local file, while a web address is downloaded again.
                loadUrl();
            }
        });
        schemaSelector
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });

        // creates the dialog
        schemaSelector.create().show();

    }

    public void showTemplateSelector() {
        // builds up the AlertDialog
        AlertDialog.Builder templateSelector = new AlertDialog.Builder(this);
        templateSelector.setTitle(getString(R.string.templateLabel));
        templateSelector.setItems(templates,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // As with schemas, the position in the templates array must match the
                        // order of TEMPLATE constants; the index then feeds loadUrl through
                        // selectedTemplate.
                        selectedTemplate = ReaderCore.TEMPLATE.values()[which];
                        loadUrl();
                    }
                });
        templateSelector
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });

        // creates the dialog
        templateSelector.create().show();

    }

    /**
     * Each call creates a new dialog and overwrites the field, so only the latest spinner can be
     * dismissed through it.
     */
    void showLoadingDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(this.getString(R.string.loadingSpinner));
        // Cancelling the spinner with back also cancels a download that is still running; a
        // WebView render already under way is not stopped.
        progressDialog
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (urlManager != null
                                && urlManager.getStatus() == AsyncTask.Status.RUNNING) {
                            urlManager.cancel(true);
                        }
                    }
                });
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * Exposed to page scripts as the Android object, so its public annotated methods are callable
     * from JavaScript.
     */
    class JavascriptManager {
        private Context cont;

        JavascriptManager(Context con) {
            cont = con;
        }

        @JavascriptInterface
        public void showError(final String errorString) {
            // The WebView calls this on a thread of its own; dialogs are handled on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A script error ends the loading state before the message is shown.
                    progressDialog.dismiss();
                    // builds up the AlertDialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(cont);
                    builder.setTitle(getString(R.string.infoLabel));
                    builder.setMessage(errorString);
                    builder.setPositiveButton(getString(R.string.aceptLabel),

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                    // creates the dialog
                    builder.create().show();
                }
            });
        }
    }

}
