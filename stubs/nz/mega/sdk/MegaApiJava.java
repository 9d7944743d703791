// Stand-in for the MEGA SDK's Java API (MegaApiJava, a binding of MEGA's native client library).
// MEGA's cloud cannot be reached here, so this replacement keeps each account's files in a local
// folder and does the login, the listing and the downloads on that folder, with the same listener
// calls as the SDK.
//
// Setting: the Java system property "mega.root" names the folder that holds the accounts. When it
// is not set, the folder "mega" under the base path given to the constructor is used (for
// MegaHelper that is the application's data folder).
//
// Layout:
//   <mega.root>/<e-mail in lower case>/                the account's cloud drive (its root node "/")
//   <mega.root>/<e-mail in lower case>/.megapassword   the account's password, on the first line
//   <mega.root>/<e-mail in lower case>/a/b.cbz         the node "/a/b.cbz"
// A login succeeds only when the account folder exists and the given password equals the first
// line of its .megapassword file; otherwise it fails with API_ENOENT. The password file is not a
// node. Handles are given out per session and are not kept across logins.
//
// Requests (login, fetchNodes) run one after the other on a worker thread, and so do transfers
// (startDownload, startStreaming) on a second one. Listeners are called through dispatch(), on
// the worker thread here and on the main thread in MegaApiAndroid.
package nz.mega.sdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * MEGA account access on a local folder (see the comment at the top of this file).
 */
public class MegaApiJava
{
	/** System property naming the folder that holds one folder per account e-mail. */
	public static final String ROOT_PROPERTY = "mega.root";

	/** Folder used under the base path when ROOT_PROPERTY is not set. */
	public static final String DEFAULT_FOLDER = "mega";

	/** File of an account folder holding its password. */
	public static final String PASSWORD_FILE = ".megapassword";

	/** Parent handle of the root node. */
	public static final long INVALID_HANDLE = -1L;

	private static final String ROOT_PATH = "/";

	private static final int CHUNK_SIZE = 64 * 1024;

	/** Folder holding the accounts, null when none is configured. */
	private final File accountsFolder;

	private final ExecutorService requestThread = Executors.newSingleThreadExecutor(new DaemonFactory("MegaApi requests"));

	private final ExecutorService transferThread = Executors.newSingleThreadExecutor(new DaemonFactory("MegaApi transfers"));

	// Session state, guarded by this.
	private String email;
	private File accountFolder;
	private boolean nodesFetched;
	private final Map<String, Long> handleByPath = new HashMap<String, Long>();
	private final Map<Long, String> pathByHandle = new HashMap<Long, String>();
	private long nextHandle = 1L;

	/**
	 * @param appKey application key (MEGA's servers are not used, so it is not needed)
	 * @param userAgent user agent (not needed either)
	 * @param basePath folder under which DEFAULT_FOLDER is used when ROOT_PROPERTY is not set
	 */
	public MegaApiJava(String appKey, String userAgent, String basePath)
	{
		String setting = System.getProperty(ROOT_PROPERTY);
		if (setting != null && setting.length() > 0)
		{
			this.accountsFolder = new File(setting);
		}
		else if (basePath != null)
		{
			this.accountsFolder = new File(basePath, DEFAULT_FOLDER);
		}
		else
		{
			this.accountsFolder = null;
		}
	}

	/**
	 * Calls a listener. Here on the calling worker thread; MegaApiAndroid moves it to the main
	 * thread.
	 */
	protected void dispatch(Runnable callback)
	{
		callback.run();
	}

	/**
	 * Logs in: API_OK when the account folder exists and the password matches, API_ENOENT for an
	 * unknown account or a wrong password, API_EARGS for a null e-mail or password.
	 */
	public void login(final String email, final String password, final MegaRequestListenerInterface listener)
	{
		final MegaRequest request = new MegaRequest(MegaRequest.TYPE_LOGIN);
		this.requestThread.execute(new Runnable()
		{
			@Override
			public void run()
			{
				fireRequestStart(listener, request);
				fireRequestFinish(listener, request, doLogin(email, password));
			}
		});
	}

	private int doLogin(String login, String password)
	{
		if (login == null || password == null)
		{
			return MegaError.API_EARGS;
		}
		String name = login.trim().toLowerCase(Locale.ROOT);
		// A name that could leave the accounts folder is no account.
		if (this.accountsFolder == null || name.length() == 0 || name.startsWith(".") || name.indexOf('/') >= 0
				|| name.indexOf(File.separatorChar) >= 0)
		{
			return MegaError.API_ENOENT;
		}
		File folder = new File(this.accountsFolder, name);
		File passwordFile = new File(folder, PASSWORD_FILE);
		if (!folder.isDirectory() || !passwordFile.isFile())
		{
			return MegaError.API_ENOENT;
		}
		String expected;
		try (BufferedReader reader = new BufferedReader(new FileReader(passwordFile)))
		{
			expected = reader.readLine();
		}
		catch (IOException e)
		{
			return MegaError.API_EREAD;
		}
		if (expected == null || !expected.equals(password))
		{
			return MegaError.API_ENOENT;
		}
		synchronized (this)
		{
			clearSession();
			this.email = login;
			this.accountFolder = folder;
		}
		return MegaError.API_OK;
	}

	/**
	 * Loads the node tree of the logged-in account: API_OK, or API_EACCESS when nobody is logged
	 * in or the account folder cannot be read. Nodes are only found after it succeeded.
	 */
	public void fetchNodes(final MegaRequestListenerInterface listener)
	{
		final MegaRequest request = new MegaRequest(MegaRequest.TYPE_FETCH_NODES);
		this.requestThread.execute(new Runnable()
		{
			@Override
			public void run()
			{
				fireRequestStart(listener, request);
				int result;
				synchronized (MegaApiJava.this)
				{
					if (MegaApiJava.this.accountFolder != null && MegaApiJava.this.accountFolder.isDirectory()
							&& MegaApiJava.this.accountFolder.canRead())
					{
						MegaApiJava.this.nodesFetched = true;
						result = MegaError.API_OK;
					}
					else
					{
						result = MegaError.API_EACCESS;
					}
				}
				fireRequestFinish(listener, request, result);
			}
		});
	}

	/**
	 * Ends the session at once.
	 */
	public synchronized void logout()
	{
		clearSession();
	}

	private void clearSession()
	{
		this.email = null;
		this.accountFolder = null;
		this.nodesFetched = false;
		this.handleByPath.clear();
		this.pathByHandle.clear();
	}

	/**
	 * @return 0 when nobody is logged in, 1 otherwise
	 */
	public synchronized int isLoggedIn()
	{
		return this.email != null ? 1 : 0;
	}

	/**
	 * @return true once fetchNodes has succeeded for the current login
	 */
	public synchronized boolean isFilesystemAvailable()
	{
		return this.nodesFetched;
	}

	/**
	 * @return the e-mail given to the current login, or null
	 */
	public synchronized String getMyEmail()
	{
		return this.email;
	}

	public synchronized MegaNode getRootNode()
	{
		return nodeFor(ROOT_PATH);
	}

	/**
	 * @param path path from the account root, such as "/a/b.cbz"; "." and ".." are not allowed
	 * @return the node, or null when there is none
	 */
	public synchronized MegaNode getNodeByPath(String path)
	{
		if (path == null)
		{
			return null;
		}
		StringBuilder normalized = new StringBuilder();
		for (String part : path.split("/"))
		{
			if (part.length() == 0)
			{
				continue;
			}
			if (".".equals(part) || "..".equals(part))
			{
				return null;
			}
			normalized.append('/').append(part);
		}
		return nodeFor(normalized.length() == 0 ? ROOT_PATH : normalized.toString());
	}

	public synchronized MegaNode getNodeByHandle(long handle)
	{
		String path = this.pathByHandle.get(handle);
		return path == null ? null : nodeFor(path);
	}

	/**
	 * @return the node's path from the account root ("/" for the root), or null for a null node
	 */
	public String getNodePath(MegaNode node)
	{
		return node == null ? null : node.path;
	}

	/**
	 * @return the files and folders of a folder node, by name; empty for a file, a null node or
	 *         before fetchNodes
	 */
	public synchronized ArrayList<MegaNode> getChildren(MegaNode parent)
	{
		ArrayList<MegaNode> children = new ArrayList<MegaNode>();
		if (parent == null || !parent.isFolder() || !this.nodesFetched)
		{
			return children;
		}
		String[] names = parent.file.list();
		if (names != null)
		{
			Arrays.sort(names);
			String prefix = ROOT_PATH.equals(parent.path) ? ROOT_PATH : parent.path + "/";
			for (String name : names)
			{
				MegaNode child = nodeFor(prefix + name);
				if (child != null)
				{
					children.add(child);
				}
			}
		}
		return children;
	}

	/**
	 * Node of a normalized path, with stable handles; null when it does not exist, when it is the
	 * password file, or before fetchNodes.
	 */
	private MegaNode nodeFor(String path)
	{
		if (!this.nodesFetched || this.accountFolder == null || (ROOT_PATH + PASSWORD_FILE).equals(path))
		{
			return null;
		}
		File file = ROOT_PATH.equals(path) ? this.accountFolder : new File(this.accountFolder, path.substring(1));
		if (!file.exists())
		{
			return null;
		}
		long parentHandle = INVALID_HANDLE;
		if (!ROOT_PATH.equals(path))
		{
			int slash = path.lastIndexOf('/');
			parentHandle = handleFor(slash == 0 ? ROOT_PATH : path.substring(0, slash));
		}
		return new MegaNode(handleFor(path), parentHandle, path, file);
	}

	private long handleFor(String path)
	{
		Long handle = this.handleByPath.get(path);
		if (handle == null)
		{
			handle = this.nextHandle++;
			this.handleByPath.put(path, handle);
			this.pathByHandle.put(handle, path);
		}
		return handle;
	}

	/**
	 * Copies a file node to localPath (or into it, when it is a folder). The listener gets
	 * onTransferStart, onTransferUpdate after each chunk and onTransferFinish with API_OK or the
	 * error.
	 */
	public void startDownload(final MegaNode node, final String localPath, final MegaTransferListenerInterface listener)
	{
		this.transferThread.execute(new Runnable()
		{
			@Override
			public void run()
			{
				fireTransferStart(listener);
				fireTransferFinish(listener, download(node, localPath, listener));
			}
		});
	}

	private int download(MegaNode node, String localPath, MegaTransferListenerInterface listener)
	{
		if (node == null || !node.isFile() || localPath == null || isLoggedIn() == 0)
		{
			return MegaError.API_EARGS;
		}
		File target = new File(localPath);
		if (target.isDirectory())
		{
			target = new File(target, node.getName());
		}
		InputStream in;
		try
		{
			in = new FileInputStream(node.file);
		}
		catch (IOException e)
		{
			return MegaError.API_ENOENT;
		}
		try
		{
			OutputStream out;
			try
			{
				out = new FileOutputStream(target);
			}
			catch (IOException e)
			{
				return MegaError.API_EWRITE;
			}
			try
			{
				byte[] buffer = new byte[CHUNK_SIZE];
				while (true)
				{
					int read;
					try
					{
						read = in.read(buffer);
					}
					catch (IOException e)
					{
						return MegaError.API_EREAD;
					}
					if (read < 0)
					{
						break;
					}
					try
					{
						out.write(buffer, 0, read);
					}
					catch (IOException e)
					{
						return MegaError.API_EWRITE;
					}
					fireTransferUpdate(listener, read);
				}
			}
			finally
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					// Nothing more can be done.
				}
			}
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				// Nothing more can be done.
			}
		}
		return MegaError.API_OK;
	}

	/**
	 * Reads size bytes of a file node from startPos (fewer at the end of the file) and hands them
	 * to onTransferData chunk by chunk, each followed by onTransferUpdate, then onTransferFinish.
	 */
	public void startStreaming(final MegaNode node, final long startPos, final long size,
			final MegaTransferListenerInterface listener)
	{
		this.transferThread.execute(new Runnable()
		{
			@Override
			public void run()
			{
				fireTransferStart(listener);
				fireTransferFinish(listener, stream(node, startPos, size, listener));
			}
		});
	}

	private int stream(MegaNode node, long startPos, long size, MegaTransferListenerInterface listener)
	{
		if (node == null || !node.isFile() || startPos < 0 || size < 0 || isLoggedIn() == 0)
		{
			return MegaError.API_EARGS;
		}
		try (InputStream in = new FileInputStream(node.file))
		{
			long skipped = 0;
			while (skipped < startPos)
			{
				long n = in.skip(startPos - skipped);
				if (n <= 0)
				{
					break;
				}
				skipped += n;
			}
			long left = size;
			byte[] buffer = new byte[CHUNK_SIZE];
			while (left > 0)
			{
				int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (read < 0)
				{
					break;
				}
				left -= read;
				fireTransferData(listener, Arrays.copyOf(buffer, read));
				fireTransferUpdate(listener, read);
			}
		}
		catch (IOException e)
		{
			return MegaError.API_EREAD;
		}
		return MegaError.API_OK;
	}

	private void fireRequestStart(final MegaRequestListenerInterface listener, final MegaRequest request)
	{
		if (listener != null)
		{
			dispatch(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onRequestStart(MegaApiJava.this, request);
				}
			});
		}
	}

	private void fireRequestFinish(final MegaRequestListenerInterface listener, final MegaRequest request, final int code)
	{
		if (listener != null)
		{
			dispatch(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onRequestFinish(MegaApiJava.this, request, new MegaError(code));
				}
			});
		}
	}

	private void fireTransferStart(final MegaTransferListenerInterface listener)
	{
		if (listener != null)
		{
			dispatch(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onTransferStart(MegaApiJava.this, new MegaTransfer(0L));
				}
			});
		}
	}

	private void fireTransferUpdate(final MegaTransferListenerInterface listener, final long delta)
	{
		if (listener != null)
		{
			dispatch(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onTransferUpdate(MegaApiJava.this, new MegaTransfer(delta));
				}
			});
		}
	}

	private void fireTransferData(final MegaTransferListenerInterface listener, final byte[] data)
	{
		if (listener != null)
		{
			dispatch(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onTransferData(MegaApiJava.this, new MegaTransfer(data.length), data);
				}
			});
		}
	}

	private void fireTransferFinish(final MegaTransferListenerInterface listener, final int code)
	{
		if (listener != null)
		{
			dispatch(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onTransferFinish(MegaApiJava.this, new MegaTransfer(0L), new MegaError(code));
				}
			});
		}
	}

	/**
	 * Daemon worker threads, so that an idle API does not keep the process alive.
	 */
	private static final class DaemonFactory implements ThreadFactory
	{
		private final String name;

		DaemonFactory(String name)
		{
			this.name = name;
		}

		@Override
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, this.name);
			thread.setDaemon(true);
			return thread;
		}
	}
}
