/*
 * Runs one shared TFTP server on port 69 and serves files under a home directory. A server start
 * is tied to an owning application name. Another application can take over only by forcing or by
 * the user confirming a dialog. Streams the server opens are tracked by resolved path. shutDown
 * closes them all, stops the server and notifies service listeners. Upload and download events
 * from the server are passed on to every registered EventListener.
 */
package org.obvelin.tftp.hitool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.obvelin.tftp.common.VirtualFile;
import org.obvelin.tftp.common.VirtualFileSystem;
import org.obvelin.tftp.server.EventListener;
import org.obvelin.tftp.server.TFTPServer;
import org.obvelin.tftp.tftp4java.prefences.Messages;

public class TFTPService {

	/**
	 * The constructor is private, so this field is the only instance and its server is reused
	 * across every start and stop.
	 */
	public static final TFTPService TFTP = new TFTPService();

	public static int winSizeBlockCount = 1;
	public static int settingRetransmit = 5;
	public static boolean winSizeOpen = false;
	public static boolean settingIgnoreBlockAck = true;

	TFTPServer server;

	private List<ITFTPServiceListenter> serviceListeners = new ArrayList<ITFTPServiceListenter>();
	private List<EventListener> eventListeners = new ArrayList<EventListener>();
	/**
	 * At most one open stream per resolved path; releaseResourcesFirst closes and empties both
	 * maps.
	 */
	private HashMap<String, OutputStream> outs = new HashMap<String, OutputStream>();
	private HashMap<String, InputStream> ins = new HashMap<String, InputStream>();

	/**
	 * Null means no owner, in which case any start or setHome call is accepted without a dialog.
	 */
	private String application;

	private boolean start;
	private File home;

	private TFTPService() {
		start = false;
		server = new TFTPServer(new VirtualFileSystem() {

			public OutputStream getOutputStream(VirtualFile vFile) throws FileNotFoundException {
				String parent = null;
				// With no home set the server gets null instead of a stream.
				if (home == null) {
					return null;
				} else if (home.isDirectory()) {
					parent = home.getAbsolutePath();
				} else {
					// home can name something that is not a directory, so its parent becomes the
					// base.
					parent = home.getParent();
				}
				// Throws FileNotFoundException for names that leave the base, such as "../x".
				String path = resolvePath(parent, vFile.getFileName());
				OutputStream outputStream = outs.get(path);
				// A stream still open for the same path is closed before the new one replaces it
				// in the map, so a repeated request does not keep the old handle open; a close
				// failure is only printed.
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Creates or truncates the file, and throws FileNotFoundException if it cannot be
				// opened.
				outputStream = new FileOutputStream(path);
				outs.put(path, outputStream);
				return outputStream;
			}

			public InputStream getInputStream(VirtualFile vFile) throws FileNotFoundException {
				String parent = null;
				if (home == null) {
					return null;
				} else if (home.isDirectory()) {
					parent = home.getAbsolutePath();
				} else {
					parent = home.getParent();
				}
				String path = resolvePath(parent, vFile.getFileName());
				InputStream inputStream = ins.get(path);
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				inputStream = new FileInputStream(path);
				ins.put(path, inputStream);
				return inputStream;
			}
		}, new EventListener() {

			public void onAfterUpload(InetAddress addr, int port, String fileName, boolean ok) {
				// Iterating over an array copy lets a listener add or remove listeners during the
				// callback without a ConcurrentModificationException.
				for (EventListener l : eventListeners.toArray(new EventListener[eventListeners.size()])) {
					l.onAfterUpload(addr, port, fileName, ok);
				}
			}

			public void onAfterDownload(InetAddress addr, int port, String fileName, boolean ok) {
				for (EventListener l : eventListeners.toArray(new EventListener[eventListeners.size()])) {
					l.onAfterDownload(addr, port, fileName, ok);
				}
			}
		});
		// 69 is the well-known TFTP port.
		server.setPort(69);
	}

	/**
	 * Both the base and the joined path are made canonical, and the name is accepted only if the
	 * target lies under the base. For example, parent "/srv" with "sub/a.bin" passes, while
	 * "../etc/x" resolves to "/etc/x" and is rejected.
	 */
	private static String resolvePath(String parent, String fileName) throws FileNotFoundException {
		String path = parent + "/" + fileName;
		boolean inside;
		try {
			String basePath = new File(String.valueOf(parent)).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling such as "/srv2/x" from matching base "/srv".
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			inside = targetPath.startsWith(prefix);
		} catch (IOException e) {
			// If a path cannot be made canonical, it counts as outside and is refused.
			inside = false;
		}
		if (!inside) {
			throw new FileNotFoundException(fileName);
		}
		// The joined path is returned, not its canonical form.
		return path;
	}

	public void addListenser(EventListener eventListener) {
		// The contains check uses equals, so an equal listener is never added twice.
		if (eventListeners.contains(eventListener)) {
			return;
		}
		eventListeners.add(eventListener);
	}

	public void removeListenser(EventListener eventListener) {
		if (!eventListeners.contains(eventListener)) {
			return;
		}
		eventListeners.remove(eventListener);
	}

	public void addTFTPListenter(ITFTPServiceListenter listener) {
		if (serviceListeners.contains(listener)) {
			return;
		}
		serviceListeners.add(listener);
	}

	public void removeTFTPListenter(ITFTPServiceListenter listener) {
		if (!serviceListeners.contains(listener)) {
			return;
		}
		serviceListeners.remove(listener);
	}

	public File getHome() {
		return home;
	}

	/**
	 * A null file leaves home unchanged. A missing file with no parent also leaves it unchanged.
	 * An existing file is replaced by its parent directory.
	 */
	private final void setHome(File file) {
		if (file == null) {
			return;
		}
		if (!file.exists()) {
			File parentFile = file.getParentFile();
			if (parentFile != null) {
				this.home = parentFile;
			}
		} else {
			if (file.isDirectory()) {
				this.home = file;
			} else {
				this.home = file.getParentFile();
			}
		}
	}

	/**
	 * Refused when app is null or differs from the current owner. file must not be null, since
	 * exists() is called on it. The result is true even if home stays unchanged.
	 */
	public boolean setHome(String app, File file) {
		if (app == null) {
			return false;
		}
		if (application != null && !application.equals(app)) {
			return false;
		}
		if (!file.exists()) {
			File parentFile = file.getParentFile();
			if (parentFile != null) {
				this.home = parentFile;
			}
		} else {
			if (file.isDirectory()) {
				this.home = file;
			} else {
				this.home = file.getParentFile();
			}
		}
		return true;
	}

	public void shutDown(String app) {
		shutDown(app, true);
	}

	/**
	 * Does nothing unless started with an owner. A null or matching app stops it at once; another
	 * app stops it only if prompt is set and the user confirms.
	 */
	public void shutDown(String app, boolean prompt) {
		if (application == null || !isStart()) {
			return;
		}
		if (app == null || app.equals(application)) {
			shutDown();
		} else if (prompt) {
			// another application owns the server: ask before stopping it
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					MessageDialog dialog = new MessageDialog(Display.getDefault().getActiveShell(), "TFTP", null, "[" + application + "] "
							+ Messages.TFTPServerService_shutdown, MessageDialog.INFORMATION, new String[] { Messages.MessageDialog_OK,
							Messages.MessageDialog_Cancel }, 0);
					// Any result other than button 0 (OK) leaves the server running.
					if (dialog.open() != 0) {
						return;
					}
					shutDown();
				}
			});
		}
	}

	public void shutDown() {
		// The owner is cleared first, and streams are closed before the server stops. This runs
		// even when the server was never started.
		application = null;
		long currentTimeMillis = System.currentTimeMillis();
		releaseResourcesFirst();
		server.stop();
		if (Platform.inDebugMode() || Platform.inDevelopmentMode()) {
			// Timing is printed only in debug or development mode.
			System.err.println("\n" + "shutDown() stopImmediately" + "\t" + (System.currentTimeMillis() - currentTimeMillis) + "ms");
		}
		setStart(false);

		// SafeRunner catches a listener exception and handleException drops it; the remaining
		// listeners in the loop are then skipped, but the shutdown itself has already finished.
		SafeRunner.run(new ISafeRunnable() {
			public void run() throws Exception {
				for (ITFTPServiceListenter l : serviceListeners.toArray(new ITFTPServiceListenter[serviceListeners.size()])) {
					l.serviceStopped(null);
				}
			}

			public void handleException(Throwable exception) {
			}
		});
	}

	/**
	 * Null entries and close failures are skipped so every other stream still gets closed.
	 * Clearing the maps makes later requests open fresh streams.
	 */
	private void releaseResourcesFirst() {
		Collection<OutputStream> outputStreams = outs.values();
		for (OutputStream out : outputStreams) {
			if (out == null) {
				continue;
			}
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		outs.clear();
		Collection<InputStream> inputStreams = ins.values();
		for (InputStream in : inputStreams) {
			if (in == null) {
				continue;
			}
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		ins.clear();
	}

	public boolean start(final String newApplication, File home) throws SocketException {
		// force and promptForForce are both true, so another owner is replaced after an info
		// dialog.
		return start(newApplication, home, true, true);
	}

	/**
	 * Returns true if newApplication ends up owning a running server. With the same owner it
	 * returns true and home is unchanged. With another owner, force takes over (showing an info
	 * dialog if promptForForce); otherwise the user must pick Yes, or the result is false and the
	 * old server keeps running.
	 */
	public boolean start(final String newApplication, File home, boolean force, boolean promptForForce) throws SocketException {
		if (isStart()) {
			if (newApplication != null && newApplication.equals(application)) {
				return true;
			}
			if (application != null) {
				// A one-element array lets the UI-thread Runnable hand its answer back after
				// syncExec returns.
				final boolean[] result = new boolean[1];
				if (force) {
					if (promptForForce) {
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								MessageDialog dialog = new MessageDialog(Display.getDefault().getActiveShell(), "TFTP", null, NLS.bind(
										Messages.TFTPServerService_start_dialog_force, new String[] { newApplication }),
										MessageDialog.INFORMATION, new String[] { Messages.MessageDialog_OK, }, 1);
								dialog.open();
							}
						});
					}
					result[0] = true;
				} else {
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							MessageDialog dialog = new MessageDialog(Display.getDefault().getActiveShell(), "TFTP", null, NLS.bind(
									Messages.TFTPServerService_start_dialog, new String[] { application, newApplication }),
									MessageDialog.INFORMATION, new String[] { Messages.MessageDialog_YES, Messages.MessageDialog_Cancel }, 1);
							// Only Yes (button 0) gives true; Cancel or closing the dialog gives
							// false.
							result[0] = dialog.open() == 0;
						}
					});
				}
				if (result[0]) {
					// The order matters: shutDown clears the old owner and streams, start sets
					// home and runs the server, and only then is the new owner recorded.
					shutDown();
					start(home);
					setApplication(newApplication);
				}
				return result[0];
			} else {
				// A server running without an owner is restarted for the caller with no dialog.
				shutDown();
				start(home);
				setApplication(newApplication);
				return true;
			}
		} else {
			// If server.start throws SocketException, neither the start flag nor the owner is set.
			start(home);
			setApplication(newApplication);
			return true;
		}
	}

	private final void start(File home) throws SocketException {
		// The private setHome ignores a null file, so the previous home is kept.
		setHome(home);
		server.start();
		// Set only after server.start returns, so a failed bind leaves isStart false even though
		// home has already changed.
		setStart(true);
	}

	public boolean isStart() {
		return start;
	}

	private final void setStart(boolean start) {
		this.start = start;
	}

	public String getApplication() {
		return application;
	}

	private final void setApplication(String application) {
		this.application = application;
	}
}
