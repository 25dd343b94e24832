/*
 * Drives a JavaFX window that collects PDF files into a list, merges them into one output file and
 * can split them into a per-page tree. onLoaded must run once the scene exists: it wires the
 * handlers, applies the language, restores the saved file list and starts background license and
 * update checks. Merging and splitting each run as a Task on their own thread, and both share the
 * same progress bar and cancel button. While a job runs, disableBasicControls locks the window,
 * and the task's finish, fail or cancel handler unlocks it again. Settings hold the language,
 * first-launch and update flags, plus the last folders used for choosing and saving files.
 */
import com.essex.core.EssexApp;
import com.essex.core.EssexDialogs;
import com.essex.core.EssexLanguageBroker;
import com.essex.core.EssexLicense;
import com.essex.core.EssexListCellVal;
import com.essex.core.EssexListEvent;
import com.essex.core.EssexListView;
import com.essex.core.EssexSettings;
import com.essex.core.EssexStatusBar;
import com.sun.pdfview.PDFFile;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class BpmController implements Initializable
{
	@FXML
	private Button addFileBtn;
	@FXML
	public EssexListView filesList;
	@FXML
	private Button clearTableBtn;
	@FXML
	private Button mergeBtn;
	@FXML
	private Button cancelMergeBtn;
	@FXML
	private Button removeItemBtn;
	@FXML
	private Button splitViewBtn;
	@FXML
	private Button helpBtn;
	@FXML
	private AnchorPane rootPane;
	@FXML
	private MenuItem activateMenu;
	@FXML
	private MenuItem updatesMenu;
	@FXML
	private MenuItem closeMenu;
	@FXML
	private MenuItem helpPageMenu;
	@FXML
	private MenuItem purchaseMenu;
	@FXML
	private MenuItem aboutMenu;
	@FXML
	public ProgressBar progressBar;
	@FXML
	public Label progressBarLabel;
	@FXML
	private CheckBox openCheckbox;
	@FXML
	private Label dragLabel;
	@FXML
	private Label dragOR;
	@FXML
	private Button dragBtn;
	@FXML
	private VBox dragVbox;
	@FXML
	private Label clickanddragLabel;
	@FXML
	private MenuBar menuBar;	
	@FXML
	private MenuItem enLng;
	@FXML
	private MenuItem deLng;
	@FXML
	private MenuItem itLng;
	@FXML
	private MenuItem frLng;
	@FXML
	private MenuItem esLng;
	@FXML
	private MenuItem ptLng;
	@FXML
	private MenuItem nlLng;
	@FXML
	private MenuItem daLng;
	@FXML
	private MenuItem ruLng;
	@FXML
	private HBox hboxPane;
	@FXML
	private Label thumbnailLabel;
	@FXML
	private Slider thumbnailSize;
	@FXML
	private Button removePageBtn;
	@FXML
	private ImageView imageView;

	/**
	 * Settings key for the "never check for updates during start-up" flag; when it is stored as
	 * true, onLoaded skips the automatic update check.
	 */
	private String checkUpdatesOnStartProp = "neverCheckUpdateOnStart";
	/**
	 * Settings key written after the first launch; only a null value counts as a first launch, so
	 * a stored false also skips the first-launch steps.
	 */
	private String firstLaunchProp = "firstLaunchDone";
	/**
	 * Settings key for the language code, such as "en" or "de", that getCurrentLanguage reads and
	 * setLanguage writes.
	 */
	private String languageProp = "appLanguage";

	public Logger logger = EssexApp.logger;
	public EssexSettings settings = EssexApp.settings;
	public EssexLicense licenseEngine = EssexLicense.getInstance();
	public EssexDialogs dialogs;
	public EssexStatusBar statusBar;
	/**
	 * Built in code rather than injected from FXML; the first split adds it to hboxPane, and
	 * cleanupTreeView removes it again.
	 */
	public TreeView treeView = new TreeView();
	/**
	 * Cleared at once by clearTreeView; set to true when the split task succeeds or fails, but not
	 * when it is cancelled.
	 */
	public boolean isSplitViewMode = false;

	/**
	 * Kept in fields so the cancel button handler can reach whichever job is currently running.
	 */
	Task mergeJobTask;
	Task splitJobTask;
	
	/**
	 * Returns the controller itself, so anonymous handlers and tasks, where this means the inner
	 * object, can pass the controller to helpers such as EssexTreeCell and EssexPDFMerger.
	 */
	public BpmController getBpmController()
	{
		return this;
	}

	/**
	 * Left empty; the setup that needs the Scene and the dialogs is done in onLoaded instead.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb)
	{

	}

	public void onLoaded(final Scene scene, Stage stage)
	{
		// Handlers are attached first; the dialogs object is created right after, because the
		// first-launch steps below use it.
		baseEvents();

		// Dialogs instance
		dialogs = new EssexDialogs(rootPane);

		//check for first launch
		boolean isFirstLaunch = settings.getBoolean(firstLaunchProp) == null;

		if (isFirstLaunch) {
			// Only a null flag reaches this block, and the flag is stored as true at the end of
			// it, so these steps run once per settings store.
			installSuccess();

			// add language change option if no language prop is in settings
			if (settings.get(languageProp) == null) {
				installLanguageChoose();
			}

			settings.set(firstLaunchProp, true);
		}

		// Applied after the first-launch block; a language chosen in its dialog is applied when the
		// user confirms it. When no language is stored, "en" is used and saved.
		setLanguage(getCurrentLanguage());
		// The menu language items are wired after the current language has been applied to the
		// scene and menus.
		setLanguageEvents();
		isLicenseValid();

		// Sets the start state for an empty list: drop area shown, and merge, split and clear
		// disabled until onFilesListChange sees files.
		progressBar.setVisible(false);
		clickanddragLabel.setVisible(false);
		removeItemBtn.setDisable(true);
		clearTableBtn.setDisable(true);
		mergeBtn.setDisable(true);
		dragLabel.setVisible(true);
		dragOR.setVisible(true);
		dragBtn.setVisible(true);
		dragVbox.setVisible(true);
		thumbnailSize.setVisible(false);
		thumbnailLabel.setVisible(false);
		removePageBtn.setVisible(false);
		splitViewBtn.setDisable(true);
		progressBarLabel.setVisible(false);
		cancelMergeBtn.setVisible(false);
		filesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		treeView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		
		// Ctrl+D, checked on key release anywhere in the scene, opens the application log file
		// with the system handler.
		KeyCombination debug = new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN);
		scene.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent keyEvent)
			{
				if (debug.match(keyEvent)) {
					EssexApp.systemOpenFile(new File(EssexApp.logPath));
				}
			}
		});

		// Checks for updates when the flag is missing or false; passing true means that, besides a
		// newer version, only a silent result is possible.
		Boolean check_updates = settings.getBoolean(checkUpdatesOnStartProp);
		if (check_updates == null || check_updates.equals(false)) {
			updatesCheck(true);
		}

		statusBar = new EssexStatusBar(rootPane);
		// Only files with the pdf extension are accepted by the list.
		filesList.setAllowedExtensions(new String[]{"pdf"});
		// Custom lists change event
		filesList.setOnFilesListChange(new EssexListEvent()
		{
			// Runs on every list change: it refreshes the button and drop-area state first, then
			// stores the list in settings.
			public void handle()
			{
				onFilesListChange();
				filesList.saveListInSettings();
			}
		});
		// The change listener is registered before the saved list is loaded.
		filesList.loadListFromSettings();
	}
	
	public void installSuccess()
	{
		// Loads a page into a 1 by 1 pixel WebView anchored at the top-right of the root pane, so
		// the page is requested without taking visible space.
		final WebView browser = new WebView();
		WebEngine webEngine = browser.getEngine();
		webEngine.load("http://vendor-site.example/install-success");
		browser.setPrefSize(1.0, 1.0);
		rootPane.getChildren().add(browser);
		AnchorPane.setTopAnchor(browser, 0.0);
		AnchorPane.setRightAnchor(browser, 1.0);
	}

	public void installLanguageChoose()
	{
		final ChoiceBox languagesBox = new ChoiceBox();
		// Local value type for the choice box: toString supplies the shown native name, and val
		// holds the code passed to setLanguage.
		final class LanguageBoxVal {

			public String name;
			public String val;

			public LanguageBoxVal(String name, String val)
			{
				this.name = name;
				this.val = val;
			}

			public String toString()
			{
				return this.name;
			}
		}
		languagesBox.getItems().addAll(
			new LanguageBoxVal("English", "en"),
			new LanguageBoxVal("Deutsch", "de"),
			new LanguageBoxVal("Italiano", "it"),
			new LanguageBoxVal("Français", "fr"),
			new LanguageBoxVal("Español", "es"),
			new LanguageBoxVal("Português", "pt"),
			new LanguageBoxVal("Nederlands", "nl"),
			new LanguageBoxVal("Dansk", "da"),
			new LanguageBoxVal("Русский", "ru")
		);
		// English is preselected, so Ok always has a non-null selection to read.
		languagesBox.getSelectionModel().selectFirst();

		Label label = new Label("Select a language from the list: ");

		// Show dialog
		dialogs.showInformationMessage("Select language");

		HBox box = new HBox();
		box.getChildren().addAll(label, languagesBox);
		box.setSpacing(10);
		box.setAlignment(Pos.CENTER);
		dialogs.getCenterVbox().getChildren().add(box);
		dialogs.getButtonCancel().setVisible(true);

		dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event)
			{
				// Applies and stores the picked language, then clears the dialog; Cancel leaves
				// the language set earlier in onLoaded unchanged.
				LanguageBoxVal val = (LanguageBoxVal) languagesBox.getSelectionModel().getSelectedItem();
				logger.debug("Setting default application language at launch screen: " + val.val);
				setLanguage(val.val);
				dialogs.clear();
			}
		});
	}

	/**
	 * Falls back to "en" when nothing is stored; it does not save that fallback itself, though
	 * setLanguage does when it is called with the result.
	 */
	public String getCurrentLanguage()
	{
		String app_language = settings.get(languageProp);
		if (app_language == null) {
			logger.debug("No language find... using default: en");
			app_language = "en";
		}

		return app_language;
	}

	public void setLanguage(String name)
	{
		// Menu items are collected separately from the scene so the broker can translate them too,
		// since the scene graph alone does not include them.
		ArrayList<MenuItem> menuItems = CollectMenuItems.getAll(menuBar);
		// The bundle is read from i18n/lang_<code>.properties next to this class; for example,
		// "de" reads i18n/lang_de.properties. The code is then stored, so the choice survives a
		// restart.
		EssexLanguageBroker.switchLanguage(name, getClass().getResourceAsStream("i18n/lang_" + name + ".properties"), rootPane.getScene(), menuItems);
		EssexApp.settings.set(languageProp, name);
	}

	public void setLanguageEvents()
	{
		// Each language menu item calls setLanguage with a fixed two-letter code; the nine codes
		// match those in installLanguageChoose.
		enLng.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				setLanguage("en");
			}
		});
		deLng.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				setLanguage("de");
			}
		});
		itLng.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				setLanguage("it");
			}
		});
		frLng.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				setLanguage("fr");
			}
		});
		esLng.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				setLanguage("es");
			}
		});
		ptLng.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				setLanguage("pt");
			}
		});
		nlLng.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				setLanguage("nl");
			}
		});
		daLng.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				setLanguage("da");
			}
		});
		ruLng.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				setLanguage("ru");
			}
		});
	}

	public void baseEvents()
	{
		// Drag events on the empty-list drop area are forwarded to the list, so a drop there adds
		// files just as a drop on the list does.
		dragVbox.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent dragEvent)
			{
				filesList.onDragDropped(dragEvent);
			}
		});

		dragVbox.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent dragEvent)
			{
				filesList.onDragOver(dragEvent);
			}
		});

		// Enables the remove button on any selection change, including a change to no selection;
		// disableBasicControls turns it off again.
		filesList.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Object>() {
			public void changed(ObservableValue<?> observableValue, Object oldValue, Object newValue)
			{
				removeItemBtn.setDisable(false);
			}
		});

		treeView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
			@Override
			public void changed(ObservableValue observableValue, Object oldValue, Object newValue)
			{
				removePageBtn.setDisable(false);
			}
		});

		// Removal goes through the list, which then fires the list-change event that updates the
		// buttons and saves the list.
		removeItemBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent)
			{
				filesList.removeSelected();
			}
		});
		
		removePageBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event)
			{
				// The selection is copied first, because removing tree items changes the live
				// selection list while the loop walks it.
				ObservableList selectedElms = FXCollections.observableArrayList(
					treeView.getSelectionModel().getSelectedItems()
				);
				if (selectedElms.size() > 0) {
					for (Object elm : selectedElms) {
						TreeItem item = (TreeItem) elm;
						// Each page item is removed from its own parent file item; the file item
						// stays in the tree even if it has no pages left.
						item.getParent().getChildren().remove(elm);
					}
					treeView.getSelectionModel().clearSelection();
				}
			}
		});

		activateMenu.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				showLicenseEnter();
			}
		});

		closeMenu.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				// Ends the JavaFX application without asking for confirmation, even while a job is
				// running.
				Platform.exit();
			}
		});

		updatesMenu.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				// false marks the check as manual, so both the "version is up to date" dialog and
				// the failure dialog can appear.
				updatesCheck(false);
			}
		});
		
		helpBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				EssexApp.openWebpage(getHelpUrl());
			}
		});

		helpPageMenu.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				EssexApp.openWebpage(getHelpUrl());
			}
		});

		purchaseMenu.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				EssexApp.openWebpage(getPurchaseUrl());
			}
		});

		aboutMenu.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				showAboutDialog();
			}
		});

		// Shows the thumbnail slider, label and page-remove button, installs the cell factory for
		// page cells, locks the window, then builds the tree on a new thread.
		splitViewBtn.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent)
			{
				thumbnailSize.setVisible(true);
				thumbnailLabel.setVisible(true);
				removePageBtn.setVisible(true);
				treeView.setCellFactory(new Callback<TreeView<EssexTreeCellVal>, TreeCell<EssexTreeCellVal>>() {
					@Override
					public TreeCell<EssexTreeCellVal> call(TreeView<EssexTreeCellVal> essexTreeCellValTreeView)
					{
						return new EssexTreeCell(getBpmController());
					}
				});

				disableBasicControls();

				splitJobTask = new Task() {
					@Override
					protected Integer call() throws Exception {
						// call runs on the worker thread, so making the progress controls visible
						// is posted to the FX thread.
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisible(true);
								progressBarLabel.setVisible(true);
								cancelMergeBtn.setVisible(true);
							}
						});
						// Does all the file reading and parsing on this worker thread; see
						// splitPages.
						splitPages();
						return 0;
					}
				};

				// On success the window is unlocked and the tree counts as showing a split view.
				splitJobTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

					@Override
					public void handle(WorkerStateEvent workerStateEvent)
					{
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								enableBasicControls();
								progressBar.setVisible(false);
								progressBarLabel.setText("");
								progressBarLabel.setVisible(false);
								cancelMergeBtn.setVisible(false);
								isSplitViewMode = true;
							}
						});
					}
				});
				// Cancel only unlocks the window and hides the progress controls; any file items
				// already posted stay in the tree.
				splitJobTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
					@Override
					public void handle(WorkerStateEvent workerStateEvent)
					{
						logger.error("Split task has been canceled");
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								enableBasicControls();
								progressBar.setVisible(false);
								progressBarLabel.setText("");
								progressBarLabel.setVisible(false);
								cancelMergeBtn.setVisible(false);
							}
						});
					}
				});
				// A failure is logged with its stack trace, and split mode is still set, as on
				// success.
				splitJobTask.setOnFailed(new EventHandler<WorkerStateEvent>() {
					@Override
					public void handle(WorkerStateEvent workerStateEvent)
					{
						logger.error("There was critical error while splitting: " + EssexApp.getStackTrace(workerStateEvent.getSource().getException()));
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								enableBasicControls();
								progressBar.setVisible(false);
								progressBarLabel.setText("");
								progressBarLabel.setVisible(false);
								cancelMergeBtn.setVisible(false);
								isSplitViewMode = true;
							}
						});
					}
				});
				// A plain, non-daemon thread is started for each split; nothing keeps a reference
				// to it except through splitJobTask.
				Thread worker = new Thread(splitJobTask);
				worker.start();
			}
		});

		// One button serves both jobs; it cancels whichever task is running, and Task.cancel also
		// interrupts the worker thread.
		cancelMergeBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				if (splitJobTask != null && splitJobTask.isRunning()) {
					logger.debug("Canceling split task...");
					splitJobTask.cancel();
				}
				if (mergeJobTask != null && mergeJobTask.isRunning()) {
					logger.debug("Canceling merge task...");
					mergeJobTask.cancel();
				}
			}
		});
	}

	/**
	 * Runs the license check on a background thread and then refreshes the status bar on the FX
	 * thread; nothing is returned to the caller.
	 */
	public void isLicenseValid()
	{
		Task job = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				licenseEngine.checkValidate();
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						// The check can finish before onLoaded creates the status bar, so a null
						// status bar is skipped.
						if (statusBar != null) {
							statusBar.refreshData();
						}
					}
				});

				return 1;
			}
		};

		Thread worker = new Thread(job);
		worker.start();
	}

	public void clearTreeView()
	{
		// The flag is reset at once on the calling thread, while the actual removals are queued
		// for the FX thread.
		isSplitViewMode = false;
		if (treeView.getRoot() != null) {
			logger.debug("Cleaning up tree view, thread: " + Thread.currentThread().getName());
			// Takes a snapshot of the root's children, so the loop posted to the FX thread walks a
			// fixed list while it removes items from the live one.
			final ObservableList elms = FXCollections.observableArrayList(
				treeView.getRoot().getChildren()
			);
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					for (Object elm : elms) {
						TreeItem item = (TreeItem) elm;
						item.getParent().getChildren().remove(item);
					}
				}
			});
		}
	}

	/**
	 * Runs on the split worker thread, not the FX thread. Every label change, each file's tree item
	 * and the final layout change are therefore posted with Platform.runLater.
	 */
	public void splitPages()
	{
		// An existing root is reused and emptied; only the first split creates a hidden root
		// labeled "PDF Files" and marked as a folder.
		if (treeView.getRoot() != null) {
			clearTreeView();
		} else {
			final TreeItem<EssexTreeCellVal> root = new TreeItem(new EssexTreeCellVal("PDF Files", true));
			treeView.setRoot(root);
			treeView.setShowRoot(false);
		}

		// one tree item per listed file, with a child per page
		Iterator<EssexListCellVal> i = filesList.filesListData.iterator();
		// Files are read in list order. For each one, the name without extension labels its item,
		// and the full path locates the file.
		while (i.hasNext()) {
			final EssexListCellVal val = i.next();
			final String name = FilenameUtils.removeExtension(val.toString());

			final TreeItem<EssexTreeCellVal> item = new TreeItem(new EssexTreeCellVal(name, true));
			item.setExpanded(true);

			try {
				final File file = new File(val.getFullName());
				final ByteBuffer buf;
				// Maps the whole file read-only into memory; the mapping stays valid once the file is
				// closed. A file that cannot be opened or parsed is logged in the outer catch and
				// left out of the tree.
				try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
					final FileChannel channel = raf.getChannel();
					buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
				}
				final PDFFile pdffile = new PDFFile(buf);

				// The placeholders get the current file name and the total file count; for
				// example, the second of three files, b.pdf, gives "Splitting files: b.pdf of 3".
				final String splitLabelTxt = EssexLanguageBroker.getText("txt.splittingLbl", "Splitting files: {0} of {1}", file.getName(), filesList.filesListData.size());
				Platform.runLater(new Runnable() {
					@Override
					public void run()
					{
						progressBarLabel.setText(splitLabelTxt);
					}
				});

				// prepare images thumbnails for optimization
				try {
					// Thumbnail preparation is keyed by the document id derived from the full
					// path; if it fails, the error is logged and the pages are still listed.
					EssexPDFThumbnails.prepareFileThumbnails(pdffile, EssexPDFMerger.getDocumentId(val.getFullName()));
				} catch (Exception e) {
					logger.error(EssexApp.getStackTrace(e));
				}

				int count = pdffile.getNumPages();
				int j = 0;
				while (j < count) {
					TreeItem<EssexTreeCellVal> n = new TreeItem(new EssexTreeCellVal(name + "_" + j, val.getFullName(), j, false));
					item.getChildren().add(n);
					j++;
				}
				// The file's item is added to the root only after all its pages are built, on the FX
				// thread behind the removals. A file whose parsing throws never shows up in the tree.
				Platform.runLater(new Runnable() {
					@Override
					public void run()
					{
						treeView.getRoot().getChildren().add(item);
					}
				});
			} catch (Exception e) {
				logger.error(EssexApp.getStackTrace(e));
			}
			System.gc(); // clean resources
		}
		// The tree is added to the row only once, on the first split; both it and the file list
		// grow equally to share the width.
		Platform.runLater(new Runnable() {
			@Override
			public void run()
			{
				if (!hboxPane.getChildren().contains(treeView)) {
					HBox.setHgrow(treeView, Priority.ALWAYS);
					HBox.setHgrow(filesList, Priority.ALWAYS);
					hboxPane.getChildren().add(treeView);
				}
			}
		});
	}

	/**
	 * isOnStart picks how quiet the check is: at start-up, only a newer version opens a dialog,
	 * and failures are ignored.
	 */
	public void updatesCheck(final Boolean isOnStart)
	{
		final Boolean showAfterwards = isOnStart == false;

		Task job = new Task<Void>() {
			public Void call() throws Exception {
				final String version = licenseEngine.getLatestVersion();
				// A null latest version shows nothing, not even in a manual check.
				if (version != null) {
					// A positive comparison means the server version is newer; for example, a
					// latest version of 2.1 against 2.0 opens the update dialog. An equal or older
					// version only confirms the current one in a manual check.
					if (EssexApp.compareVersions(version, EssexApp.appVersion) > 0) {
						logger.debug("New version is available: " + version + "; Current: " + EssexApp.appVersion + ";");
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								showUpdateDialog(version);
							}
						});
					} else if (showAfterwards) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								dialogs.showVersionIsOkDialog();
							}
						});
					}
				}

				return null;
			}
		};

		// Failure handlers of a Task run on the FX thread, so the error dialog can be shown
		// directly.
		job.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent workerStateEvent)
			{
				if (showAfterwards) {
					dialogs.showErrorDialog(EssexLanguageBroker.getText("txt.updateFail", "There was an error while checking application version. Please, contact administrator."));
				}
			}
		});

		Thread worker = new Thread(job);
		worker.start();
	}

	public void showAboutDialog()
	{
		dialogs.showInformationMessage(EssexApp.appDetailName);

		Label version = new Label(EssexLanguageBroker.getText("txt.version", "Version {0}", EssexApp.appVersion));
		Hyperlink web = new Hyperlink(EssexLanguageBroker.getText("txt.aboutWebsite", "Website: {0}", "http://vendor-site.example"));
		web.fire();

		// A click on the website link opens it in the system browser.
		web.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent)
			{
				EssexApp.openWebpage("http://vendor-site.example/");
			}
		});

		Hyperlink email = new Hyperlink(EssexLanguageBroker.getText("txt.aboutEmail", "Email: {0}", "support@vendor-site.example"));
		email.fire();
		// A click on the email link opens the system mail client for the support address.
		email.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event)
			{
				EssexApp.openEmailClient("support@vendor-site.example");
			}
		});

		Label copyright = new Label(EssexLanguageBroker.getText("txt.aboutCopyright", "{0}. All rights reserved.", "© Sample Vendor Ltd"));
		dialogs.getCenterVbox().getChildren().addAll(version, web, email, copyright);
	}

	public void showUpdateDialog(String new_version)
	{
		dialogs.showInformationMessage(EssexApp.appDetailName + " " + EssexApp.appVersion);
		VBox box = new VBox();
		box.setSpacing(3);
		Label label = new Label(EssexLanguageBroker.getText("txt.newVersionAbl", "New application version {0} is available.", new_version));
		Hyperlink hyperlink = new Hyperlink("http://vendor-site.example//download");
		hyperlink.fire();

		CheckBox checkbox = new CheckBox();
		checkbox.setText(EssexLanguageBroker.getText("txt.neverCheckForUpdates", "Never check for updates during start-up"));
		// The checkbox starts from the stored flag; if nothing is stored, it stays unchecked.
		Boolean checkboxSelected = settings.getBoolean(checkUpdatesOnStartProp);
		if (checkboxSelected != null) {
			checkbox.setSelected(checkboxSelected);
		}

		// Any toggle is saved at once, so it takes effect on the next start-up without needing Ok.
		checkbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue)
			{
				settings.set(checkUpdatesOnStartProp, observableValue.getValue());
			}
		});

		hyperlink.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent)
			{
				EssexApp.openWebpage("http://vendor-site.example/download");
			}
		});
		box.getChildren().addAll(label, hyperlink, checkbox);
		dialogs.getCenterVbox().getChildren().addAll(label, hyperlink, checkbox);
	}

	public void showLicenseEnter()
	{
		// The currently stored key, or an empty string, is shown in the input field so it can be
		// edited.
		String defaultKey = licenseEngine.getWorkingKey();
		if (defaultKey == null) {
			defaultKey = "";
		}

		dialogs.showLicenseInput(defaultKey);
		dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent)
			{
				// Activate license
				String license = dialogs.licenseTextField.getText().trim();
				// A blank or whitespace-only entry does nothing except leave Ok enabled.
				if (license.length() > 0) {
					dialogs.getButtonOk().setDisable(true);
					dialogs.setDefaultEvents();

					// Activation runs synchronously on the FX thread; Ok stays disabled until it
					// returns.
					if (licenseEngine.doActivation(license)) {
						dialogs.showInformationMessage(EssexApp.appDetailName, EssexLanguageBroker.getText("txt.licenseThanks", "Thank you for registering the software!"));
						if (statusBar != null) {
							statusBar.refreshData();
						}
					} else {
						dialogs.showInformationMessage(EssexApp.appDetailName, EssexLanguageBroker.getText("txt.licenseWrong", "Sorry, you have entered an invalid license key."));
						dialogs.getButtonOk().setText(EssexLanguageBroker.getText("txt.licenseTryAgain", "Try Again"));
						dialogs.getButtonCancel().setVisible(true);
						// After a wrong key, Ok becomes "Try Again". It clears the dialog and
						// reopens the input later through runLater, so the new dialog is built
						// after the clear.
						dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {
							@Override
							public void handle(MouseEvent event)
							{
								dialogs.setDefaultEvents();
								dialogs.clear();
								Platform.runLater(new Runnable() {
									@Override
									public void run()
									{
										showLicenseEnter();
									}
								});
							}
						});
					}
				}
				// Runs after every outcome, so Ok is enabled again whether or not activation
				// succeeded.
				dialogs.getButtonOk().setDisable(false);
			}
		});
	}

	public void showMergeCompletedNoLicense()
	{
		dialogs.showInformationMessage(EssexLanguageBroker.getText("txt.mergeComplete", "Your PDF merge is complete!"));
		dialogs.getButtonCancel().setVisible(true);
		// The Ok label is saved before it becomes "Purchase license...", and Cancel restores it
		// when it closes the dialog.
		final String okText = dialogs.getButtonOk().getText();
		dialogs.getButtonOk().setText(EssexLanguageBroker.getText("txt.purchaseLicense", "Purchase license..."));

		VBox box = new VBox();
		box.setSpacing(2);
		Label label = new Label(EssexLanguageBroker.getText("txt.demoLimit",
			" The demo version of Batch PDF Merger has merged 2 PDF files. " +
				"To remove the \"sample\" mark and begin merging unlimited PDF files, " +
				"please purchase a license key from our web store."
		));
		label.setWrapText(true);
		label.setAlignment(Pos.CENTER);
		label.setTextAlignment(TextAlignment.CENTER);

		box.setAlignment(Pos.CENTER);
		box.getChildren().addAll(label);
		
		dialogs.getCenterVbox().getChildren().addAll(label);
		// Ok only opens the purchase page and leaves the dialog open; only Cancel closes it.
		dialogs.getButtonOk().setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent)
			{
				EssexApp.openWebpage(getPurchaseUrl());
			}
		});

		dialogs.getButtonCancel().setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent)
			{
				dialogs.getButtonOk().setText(okText);
				dialogs.clear();
			}
		});
	}

	public void clearImageView()
	{
		// The fit size is reset to 0 along with the image, so the empty view takes no space.
		imageView.setFitHeight(0);
		imageView.setFitWidth(0);
		imageView.setImage(null);
		System.gc();
	}

	/**
	 * Places the preview just below the pointer and centers it horizontally. For example, with a
	 * slider value of 200 and a pointer at scene (500, 120), the image is fitted to 200 and
	 * anchored at top 150, left 400.
	 */
	public void setImageView(Image img, MouseEvent event)
	{
		imageView.setImage(img);
		imageView.setFitHeight(thumbnailSize.getValue());
		imageView.setFitWidth(thumbnailSize.getValue());
		AnchorPane.setTopAnchor(imageView, event.getSceneY() + 30);
		AnchorPane.setLeftAnchor(imageView, event.getSceneX() - (thumbnailSize.getValue() / 2));
	}

	@FXML
	public void handleAddFile(Event e)
	{
		FileChooser fileChooser = new FileChooser();
		final FileChooser.ExtensionFilter pdf = new FileChooser.ExtensionFilter("PDF File (*.pdf)", "*.pdf");
		fileChooser.getExtensionFilters().add(pdf);
		fileChooser.setTitle(EssexLanguageBroker.getText("txt.selectFiles", "Select PDF Files"));
		// The last choose_dir is used only if it still exists as a directory; otherwise the
		// chooser picks its own start folder.
		String current_dir = settings.get("choose_dir");
		if (current_dir != null) {
			File path = new File(current_dir);
			if (path.exists() && path.isDirectory()) {
				fileChooser.setInitialDirectory(path);
			}
		}
		List<File> files = fileChooser.showOpenMultipleDialog(rootPane.getScene().getWindow());
		// A cancelled chooser returns null, which adds nothing.
		if (files != null) {
			for (File toAdd : files) {
				filesList.addFileToList(toAdd);
			}
		}
	}

	public void cleanupTreeView()
	{
		// Does nothing if no split has ever created a root; otherwise it empties the tree, removes
		// it from the row and hides the page controls.
		if (treeView.getRoot() != null) {
			clearTreeView();
			hboxPane.getChildren().remove(treeView);
			thumbnailSize.setVisible(false);
			thumbnailLabel.setVisible(false);
			removePageBtn.setVisible(false);
		}
	}
	
	@FXML
	public void clearTable(Event e)
	{
		filesList.cleanUp();
		cleanupTreeView();
	}

	/**
	 * The query has the form ?mac<version>, or ?win<version> on Windows. Only de, fr, it and es
	 * get a language path segment; any other code, for example ru, uses the default buy page.
	 */
	public String getPurchaseUrl()
	{
		String arg = "?mac" + EssexApp.appVersion;
		if (EssexApp.isWindows()) {
			arg = "?win" + EssexApp.appVersion;
		}

		String language = getCurrentLanguage();

		String url;

		if (language.equals("de") || language.equals("fr") || language.equals("it") || language.equals("es")) {
			url = "http://vendor-site.example/" + language + "/buy" + arg;
		} else {
			url = "http://vendor-site.example/buy" + arg;
		}

		return url;
	}

	public String getHelpUrl()
	{
		String arg = "?mac" + EssexApp.appVersion;
		if (EssexApp.isWindows()) {
			arg = "?win" + EssexApp.appVersion;
		}
		String url;
		// Unlike the purchase link, every language except en gets its own path segment; for
		// example, "ru" on Windows with version 2.0 gives /ru/help?win2.0.
		if (getCurrentLanguage().equals("en")) {
			url = "http://vendor-site.example/help" + arg;
		} else {
			url = "http://vendor-site.example/" + getCurrentLanguage() + "/help" + arg;
		}

		return url;
	}

	public void disableBasicControls()
	{
		// Locks every control that could change the list or start another job while a task runs;
		// the cancel button is left alone, so the job can still be stopped.
		menuBar.setDisable(true);
		filesList.setDisable(true);
		addFileBtn.setDisable(true);
		clearTableBtn.setDisable(true);
		removeItemBtn.setDisable(true);
		mergeBtn.setDisable(true);
		openCheckbox.setDisable(true);
		splitViewBtn.setDisable(true);
		thumbnailLabel.setDisable(true);
		thumbnailSize.setDisable(true);
		removePageBtn.setDisable(true);
		treeView.setDisable(true);
		helpBtn.setDisable(true);
	}
	
	public void playSuccessSound()
	{
		// Any error while loading or playing the sound is only logged, so it never stops the merge
		// completion handling.
		try {
			final Clip clip = AudioSystem.getClip();
			AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(getClass().getResource("media/completeSound.wav"));
			clip.open(audioInputStream);
			audioInputStream.close();
			// the clip frees its audio line once it has played
			clip.addLineListener(new LineListener() {
				@Override
				public void update(LineEvent event)
				{
					// The clip is closed when playback stops, which frees its audio line.
					if (event.getType() == LineEvent.Type.STOP) {
						clip.close();
					}
				}
			});
			clip.start();
		} catch (Exception e) {
			logger.error(EssexApp.getStackTrace(e));
		}
	}

	/**
	 * The remove-file and remove-page buttons are not re-enabled here; they become active again
	 * only when their selection listeners fire.
	 */
	public void enableBasicControls()
	{
		menuBar.setDisable(false);
		filesList.setDisable(false);
		addFileBtn.setDisable(false);
		clearTableBtn.setDisable(false);
		mergeBtn.setDisable(false);
		openCheckbox.setDisable(false);
		splitViewBtn.setDisable(false);
		thumbnailLabel.setDisable(false);
		thumbnailSize.setDisable(false);
		treeView.setDisable(false);
		helpBtn.setDisable(false);
	}

	public void onFilesListChange()
	{
		ObservableList items = filesList.getItems();
		// An empty list disables clear, merge and split and shows the drop area; one file or more
		// reverses all of these.
		if (items.size() == 0) {
			clearTableBtn.setDisable(true);
		} else {
			clearTableBtn.setDisable(false);
		}

		if (items.size() >= 1) {
			mergeBtn.setDisable(false);
			splitViewBtn.setDisable(false);
		} else {
			mergeBtn.setDisable(true);
			splitViewBtn.setDisable(true);
		}

		if (items.size() == 0) {
			dragLabel.setVisible(true);
			dragOR.setVisible(true);
			dragBtn.setVisible(true);
			dragVbox.setVisible(true);
			clickanddragLabel.setVisible(false);
		} else {
			dragLabel.setVisible(false);
			dragOR.setVisible(false);
			dragBtn.setVisible(false);
			dragVbox.setVisible(false);
			clickanddragLabel.setVisible(true);
		}
	}

	/**
	 * Returns the full path of each listed file, in list order; this order is what is passed to
	 * the merger.
	 */
	public List<String> filesListToStringList()
	{
		ArrayList files = new ArrayList<String>();
		Iterator<EssexListCellVal> i = filesList.filesListData.iterator();
		while (i.hasNext()) {
			EssexListCellVal cell = i.next();
			files.add(cell.getFullName());
		}

		return files;
	}

	private String getSaveFilePath(File file, String selectedExt)
	{
		String r = file.getPath();

		// extension check
		if (EssexApp.isWindows()) { // we have no ext from dialog, appending manually...
			boolean isExtensionCorrect = EssexApp.getExtension(file.getPath()) != null;
			if (!isExtensionCorrect) {
				// append extension manually
				logger.debug("WARNING: No result file extension found on Win, appending: " + selectedExt);
				r = file.getPath() + "." + selectedExt.toLowerCase();
			}
		}

		return r;
	}

	/**
	 * Get all treeItems that represent page, not a file itself
	 *
	 * @param root
	 * @return
	 */
	public ArrayList getAllTreeItems(TreeItem root)
	{
		// Walks the tree depth-first. Folder items are entered and not collected, while page items
		// are added in tree order; a root that is itself a page returns a one-element list.
		final class helper {
			public ArrayList<EssexTreeCellVal> buffer = new ArrayList<EssexTreeCellVal>();
			public void collect(TreeItem root) {
				final EssexTreeCellVal val = (EssexTreeCellVal) root.getValue();
				if (val.isFolder) {
					Iterator i = root.getChildren().iterator();
					while (i.hasNext()) {
						TreeItem item = (TreeItem) i.next();
						collect(item);
					}
				} else {
					buffer.add(val);
				}
			}
			public ArrayList<EssexTreeCellVal> get() {
				return buffer;
			}
		};

		helper h = new helper();
		h.collect(root);

		return h.get();
	}

	@FXML
	public void mergeFiles(Event e)
	{
		// The file paths are captured before the save dialog opens, and this snapshot is what the
		// task merges.
		final List<String> files = filesListToStringList();
		FileChooser saveDialog = new FileChooser();
		saveDialog.setTitle(EssexLanguageBroker.getText("txt.saveAs", "Save As"));
		String initialFileName = "Merged PDF";
		final String selectedExt = "pdf";


		// On Windows, the suggested name already carries .pdf; getSaveFilePath adds it later if
		// the user removed it.
		if (EssexApp.isWindows()) {
			initialFileName = initialFileName + "." + selectedExt.toLowerCase();
		}

		String name = String.format("%s (*.%s)", selectedExt.toUpperCase(), selectedExt.toLowerCase());
		saveDialog.getExtensionFilters().add(
			new FileChooser.ExtensionFilter(name, String.format("*.%s", selectedExt.toLowerCase()))
		);

		saveDialog.setInitialFileName(initialFileName);
		String save_path = settings.get("save_path");

		if (save_path != null) {
			File save_dir = new File(save_path);
			if (save_dir.exists() && save_dir.isDirectory()) {
				saveDialog.setInitialDirectory(save_dir);
			}
		}

		// run saveDialog
		final File mergedFile = saveDialog.showSaveDialog(rootPane.getScene().getWindow());
		if (mergedFile != null) {
			final String resultFilePath = getSaveFilePath(mergedFile, selectedExt);
			final File resultFile = new File(resultFilePath);
			// check for write permissions
			File resultPath = new File(resultFile.getParent());
			logger.debug("Path is writable: " + resultPath.canWrite() + "; File exists: " + mergedFile.exists() + ";" + " File is writable: " + mergedFile.canWrite() + " File is locked: " + EssexApp.isFileLocked(mergedFile));

			// Saving goes ahead if either the folder or the existing file is writable; a writable
			// file that another process holds locked is rejected next.
			boolean writable = resultPath.canWrite() || mergedFile.canWrite();
			if (!writable) {
				logger.error("Can't save file: " + mergedFile.getPath() + " at " + resultPath);
				dialogs.showInformationMessage(EssexLanguageBroker.getText("txt.warning", "Warning!"), EssexLanguageBroker.getText("txt.fileWriteProtected", "File \"{0}\" is write protected or already opened! Can't save.", mergedFile.getPath()));
				return;
			}

			if (writable && EssexApp.isFileLocked(mergedFile)) {
				logger.error("File is writable but locked by other process: " + mergedFile.getPath() + " at " + resultPath);
				dialogs.showInformationMessage(EssexLanguageBroker.getText("txt.warning", "Warning!"), EssexLanguageBroker.getText("txt.fileAlreadyOpened", "File: \"{0}\" is currently open. You must either close the document or give your merged file a different name.", mergedFile.getPath()));
				return;
			}

			// Whole seconds are used, so the duration shown later is coarse.
			final long mergeStartTime;

			// begin merge
			progressBar.setVisible(true);
			cancelMergeBtn.setVisible(true);
			progressBarLabel.setVisible(true);
			disableBasicControls();
			final EssexPDFMerger pdfMerger = new EssexPDFMerger(getBpmController());

			mergeStartTime = System.currentTimeMillis() / 1000;

			try {
				mergeJobTask = new Task<Integer>() {
					@Override
					protected Integer call() throws Exception {
						try {
							// The third argument is true when no license is activated, which
							// selects the demo merge described in showMergeCompletedNoLicense.
							pdfMerger.startMerge(resultFilePath, files, !EssexLicense.getInstance().isActivated());
						} catch (ClosedByInterruptException e) {
							logger.error(EssexApp.getStackTrace(e));
						}
						return 0;
					}
				};

				// Unlocks the window and shows an error; the partial output file is not removed
				// here.
				mergeJobTask.setOnFailed(new EventHandler<WorkerStateEvent>() {
					@Override
					public void handle(WorkerStateEvent workerStateEvent)
					{
						enableBasicControls();
						cancelMergeBtn.setVisible(false);
						progressBar.setVisible(false);
						progressBarLabel.setVisible(false);
						dialogs.showErrorDialog(EssexLanguageBroker.getText("txt.mergerError", "There were critical errors while merging. Merged file could be broken. Please, contact administrator."));
						Throwable exception = workerStateEvent.getSource().getException();
						logger.error("There was an error while merging: " + EssexApp.getStackTrace(exception));
					}
				});

				mergeJobTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
					@Override
					public void handle(WorkerStateEvent workerStateEvent)
					{
						// try to play success sound
						playSuccessSound();
						enableBasicControls();
						cancelMergeBtn.setVisible(false);
						progressBar.setVisible(false);
						progressBarLabel.setVisible(false);
						// Any broken file takes priority: names are joined after a colon, for
						// example " : a.pdf, b.pdf". In that case the file is not opened and
						// save_path is not updated.
						if (pdfMerger.broken.size() > 0) {
							dialogs.showInformationMessage(EssexApp.appDetailName, EssexLanguageBroker.getText("txt.mergeComplete", "Your PDF merge is complete!"));
							String errorMessage = EssexLanguageBroker.getText("txt.brokenFileError", " Batch PDF Merger has detected a problem with one of your PDF files. Please refer to our help page and try again") + " :";
							List<String> broken = pdfMerger.getBroken();
							for (int k = 0; k < broken.size(); k++) {
								File file = new File(broken.get(k));
								if (k == 0) {
									errorMessage += " " + file.getName();
								} else {
									errorMessage += ", " + file.getName();
								}
							}
							Label label = new Label();
							label.setText(errorMessage);
							label.setWrapText(true);
							dialogs.getCenterVbox().getChildren().add(label);
						} else {
							// Licensed users see the timing, while unlicensed users get the
							// purchase prompt in its place.
							if (licenseEngine.isActivated()) {
								dialogs.showInformationMessage(EssexApp.appDetailName, EssexLanguageBroker.getText("txt.mergeComplete", "Your PDF merge is complete!"));

								long mergeEndTime = System.currentTimeMillis() / 1000;
								// A duration under one second is raised to 1. For example, start
								// 100 and end 100 gives 1, which selects the singular text, while
								// end 105 gives 5 and the plural text.
								long secDiff = mergeEndTime - mergeStartTime;

								if (secDiff < 1) {
									secDiff = 1; // fix zero or negative time
								}

								String timeMessage = EssexLanguageBroker.getText("txt.mergedInSeconds", "({0} files merged in {1} seconds!)", files.size(), secDiff);
								String timeMessageSecondLessThan2 = EssexLanguageBroker.getText("txt.mergedInSecond", "({0} files merged in {1} second!)", files.size(), secDiff);
								Label label = new Label();
								label.setAlignment(Pos.CENTER);
								if (secDiff < 2) {
									label.setText(timeMessageSecondLessThan2);
								} else {
									label.setText(timeMessage);
								}
								dialogs.getCenterVbox().getChildren().add(label);
							} else {
								showMergeCompletedNoLicense();
							}

							// open file
							if (openCheckbox.isSelected()) {
								logger.debug("Running external command to open file, thread: " + Thread.currentThread().getName());
								EssexApp.systemOpenFile(resultFile);
							}

							// The result's folder becomes the starting folder of the next save
							// dialog.
							settings.set("save_path", resultFile.getParentFile().getPath());
						}
					}
				});

				mergeJobTask.setOnCancelled(new EventHandler<WorkerStateEvent>() {
					@Override
					public void handle(WorkerStateEvent workerStateEvent)
					{
						logger.debug("Merging job has been canceled");
						// This message is a fixed English text, not taken from the language
						// broker.
						dialogs.showInformationMessage(EssexApp.appDetailName, "Job has been canceled. It can take several seconds to clean-up.");
						enableBasicControls();
						cancelMergeBtn.setVisible(false);
						progressBar.setVisible(false);
						progressBarLabel.setVisible(false);
					}
				});

				Thread executor = new Thread(mergeJobTask);
				executor.start();

			} catch (Exception exc) {
				logger.error(EssexApp.getStackTrace(exc));
				dialogs.showErrorDialog(EssexLanguageBroker.getText("txt.mergerError", "There were errors while merging."));
			}
		}
	}
}
