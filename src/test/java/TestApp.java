/*
 * Shared setup and helpers for the GUI tests. The static block wipes the user home and the work
 * folder, starts an HTTP server on a free port, stores its address in essex.server and starts
 * JavaFX once. Tests open windows with start and touch nodes, menu items and texts only through fx
 * and run, which execute on the FX thread and wait for the result. waitFor polls a condition
 * there, and pdf writes small files whose page widths encode page indices.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Starts the program as Main does, on a headless screen, with a local licence and update server that refuses
 * every key. Each test class runs in a JVM of its own, with settings as on a first start.
 */
public class TestApp
{
	/**
	 * Relative to the working directory; it holds the generated PDFs and opened.txt, which opened
	 * reads.
	 */
	static final File work = new File("target/work");
	/**
	 * Read by the server's handler thread on each /version request; volatile makes a change from a
	 * test visible there.
	 */
	static volatile String latestVersion = "1.0.0";
	/**
	 * Set by each start, so node, shows and the other lookups act on the window started most
	 * recently.
	 */
	static Stage stage;

	static {
		try {
			// Deletes the whole directory named by user.home, which is what gives each JVM
			// first-start settings; it assumes user.home points at a folder meant for the tests.
			FileUtils.deleteDirectory(new File(System.getProperty("user.home")));
			FileUtils.deleteDirectory(work);
			work.mkdirs();
			// Port 0 lets the system pick a free port, which is read back for the property; a
			// backlog of 0 uses the system default.
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			server.createContext("/version", exchange -> answer(exchange, latestVersion));
			server.createContext("/activate", exchange -> answer(exchange, "invalid"));
			server.start();
			System.setProperty("essex.server", "http://localhost:" + server.getAddress().getPort());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Platform.startup may be called only once per JVM, which a static block ensures.
		Platform.startup(() -> {});
	}

	private static void answer(HttpExchange exchange, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The length sent is the byte count, not the character count, and the headers must go out
		// before the body.
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static BpmController start()
	{
		return fx(() -> Main.show(stage = new Stage()));
	}

	static <T> T fx(Callable<T> callable)
	{
		FutureTask<T> task = new FutureTask<T>(callable);
		try {
			// On the FX thread the callable runs directly, because waiting there for a queued task
			// would block the thread that has to run it.
			if (Platform.isFxApplicationThread()) {
				return callable.call();
			}
			Platform.runLater(task);
			// Waits at most 20 seconds; a timeout, like any failure of the callable, is rethrown
			// unchecked and fails the test.
			return task.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void run(Runnable runnable)
	{
		fx(() -> {
			runnable.run();
			return null;
		});
	}

	static void waitFor(Callable<Boolean> condition)
	{
		// Up to 200 checks 100 ms apart give a condition about 20 seconds, plus the time the
		// checks themselves take.
		for (int i = 0; i < 200; i++) {
			if (fx(condition)) {
				return;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not met in time");
	}

	/** Waits until the parent shows a cell that matches, and gives it. */
	@SuppressWarnings("unchecked")
	static <T extends Node> T cell(Node parent, String selector, Predicate<T> matches)
	{
		waitFor(() -> parent.lookupAll(selector).stream().anyMatch(node -> matches.test((T) node)));
		// The lookup is repeated because cells may be recreated between the wait and the return.
		return fx(() -> (T) parent.lookupAll(selector).stream().filter(node -> matches.test((T) node)).findFirst().get());
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(String id)
	{
		// Runs on the calling thread; the lookup returns null when no node has the id.
		return (T) stage.getScene().lookup("#" + id);
	}

	static MenuItem menuItem(String id)
	{
		// Menu items are not scene nodes, so they are gathered from the menu bar by
		// CollectMenuItems.getAll and matched by id; get throws when none matches.
		return fx(() -> CollectMenuItems.getAll(node("menuBar")).stream().filter(item -> id.equals(item.getId())).findFirst().get());
	}

	static void click(Node node)
	{
		mouse(node, MouseEvent.MOUSE_CLICKED);
	}

	static void mouse(Node node, EventType<MouseEvent> type)
	{
		// Fires a single primary click at scene and screen point 500,300, with no modifiers, only
		// the primary button down and the synthesized flag set.
		run(() -> node.fireEvent(new MouseEvent(type, 500, 300, 500, 300, MouseButton.PRIMARY, 1,
			false, false, false, false, true, false, false, true, false, false, null)));
	}

	/** Whether a visible text of the window contains the text. */
	static boolean shows(String text)
	{
		return fx(() -> shows(stage.getScene().getRoot(), text));
	}

	private static boolean shows(Node node, String text)
	{
		// A hidden node hides everything below it, so its whole subtree is skipped.
		if (!node.isVisible()) {
			return false;
		}
		// Only Labeled texts are searched, so text fields and plain Text nodes never match.
		if (node instanceof Labeled && ((Labeled) node).getText() != null && ((Labeled) node).getText().contains(text)) {
			return true;
		}
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				if (shows(child, text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** What the desktop's opener has been handed. */
	static String opened() throws IOException
	{
		File file = new File(work, "opened.txt");
		// A missing file means nothing has been opened yet.
		return file.exists() ? Files.readString(file.toPath()) : "";
	}

	static File pdf(String name, int pages) throws IOException
	{
		File file = new File(work, name);
		file.delete();
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				// Page i is 200 plus i wide and 300 tall, so a width tells pages apart after a
				// merge; for example, 202 is the third page.
				PDPage page = new PDPage(new PDRectangle(200 + i, 300));
				document.addPage(page);
				// An empty content stream is opened and closed so that each page has contents.
				new PDPageContentStream(document, page).close();
			}
			document.save(file);
		}
		return file;
	}
}
