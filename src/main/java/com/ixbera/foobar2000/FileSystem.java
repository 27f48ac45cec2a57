/*
 * Wraps Android Storage Access Framework documents for callers that pass items around as plain
 * Objects. Each item is an fsItem holding a document URI plus a name, MIME type and flags that are
 * read lazily and then cached. Most entry points cast the Object back and call DocumentsContract
 * or the ContentResolver from getCR(). On error they hand the exception to Utility.setRethrow with
 * the caller's rethrow handle and return false, null or -1. listContents pre-fills the cache and
 * the opportunist size and date from one children query, so later name(), type() and flags() calls
 * on those children can skip a query. Opened files are ParcelFileDescriptor objects, which getFD
 * and close then act on.
 */
package com.ixbera.foobar2000;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.util.LinkedList;

public class FileSystem {
	static native void addTreeRoot(String uri);

	/**
	 * Null is allowed and close errors are dropped, so this can sit in finally blocks without
	 * replacing an exception already in flight.
	 */
	static private void closeQuietly(AutoCloseable what) {
        if (what != null) {
            try {
                what.close();
            } catch (Exception e) {
            }
        }
    }

	/**
	 * With mustBeEmpty, a folder that still has a child is refused before any delete. Otherwise
	 * this returns the provider's deleteDocument result, or false with the exception passed to
	 * rethrow; a FileNotFoundException from isFolderEmpty also ends up there.
	 */
	static boolean remove(Object obj, boolean mustBeEmpty, long rethrow) {
		try {
			if (mustBeEmpty && !isFolderEmpty(obj)) {
				throw new Exception("directory not empty");
			}

			return DocumentsContract.deleteDocument(getCR(), ((fsItem)obj).m_uri);
		} catch (Exception e) {
			Utility.setRethrow(rethrow, e);
			return false;
		}		
	}

    /**
     * Moves between folders only when their URIs differ, then renames if the name still differs.
     * ow_fail throws FileAlreadyExists when dst already holds newName, and ow_overwrite deletes
     * that entry first but refuses a non-empty folder. ow_unique, or any other value, skips the
     * lookup entirely. Example: moving "a.mp3" from A to B as "b.mp3" calls moveDocument, then
     * renameDocument on the moved URI.
     */
    static void moveToImpl(Object obj, Object src, Object dst, String newName, int overwrite) throws Exception {
        fsItem item = (fsItem) obj;
        fsItem srcFolder = (fsItem) src;
        fsItem dstFolder = (fsItem) dst;
        final boolean doMove = !srcFolder.m_uri.equals(dstFolder.m_uri);
        if (!doMove) {
            // Same folder and unchanged name is a no-op; same folder with a new name falls through
            // to the rename step alone.
            if (newName.equals(item.name())) return;
        }
        final ContentResolver resolver = getCR();

        if (overwrite == ow_fail || overwrite == ow_overwrite) {
            fsItem exists = (fsItem)findChild(dstFolder, newName);
            if (exists != null) {
                if (overwrite == ow_fail) {
                    throw new Utility.FileAlreadyExists();
                } else if (overwrite == ow_overwrite) {
                    try {
                        if (exists.isDirectory()) {
                            if (!isFolderEmpty(exists)) throw new Exception("directory not empty");
                        }
                        // A FileNotFoundException here treats an already-gone entry as removed.
                        // The "directory not empty" exception is not a FileNotFoundException, so
                        // it propagates and aborts the move.
                        DocumentsContract.deleteDocument(resolver, exists.m_uri);
                    } catch (FileNotFoundException e) {}
                }
            }
        }

        if (doMove) {
            // The item adopts the URI returned by moveDocument so the rename targets the moved
            // document; newURI also clears the cached name, so the following name check re-reads
            // it.
            Uri results = DocumentsContract.moveDocument(resolver, item.m_uri, srcFolder.m_uri, dstFolder.m_uri);
            if (results == null) throw new Exception("Moving failed");
            item.newURI(results);
        }
        if (!item.name().equals(newName)) {
            Uri results = DocumentsContract.renameDocument(resolver, item.m_uri, newName);
            if (results == null) throw new Exception("Renaming failed");
            item.newURI(results);
        }
    }
	static boolean moveTo(Object obj, Object src, Object dst, String newName, int overwrite, long rethrow) {
        try {
            moveToImpl(obj, src, dst, newName, overwrite);
            return true;
        } catch (Exception e) {
            Utility.setRethrow(rethrow, e);
            return false;
        }
    }
	
	static boolean rename(Object obj, String newName, long rethrow) {
		try {
			fsItem item = (fsItem)obj;
			Uri results = DocumentsContract.renameDocument(getCR(), item.m_uri, newName);
			// A null result is reported as FileAlreadyExists. On success the item takes the
			// returned URI, which may be unchanged, and its cached name is cleared.
			if (results == null) {
				throw new Utility.FileAlreadyExists();
			}
			item.newURI(results);
			return true;
		} catch (Exception e) {
			Utility.setRethrow(rethrow, e);
			return false;
		}
	}

	/**
	 * Returns null rather than an empty string when the type is missing or the lookup fails; a
	 * successful lookup stays cached on the item.
	 */
	static String contentType(Object obj) {
		try {
			String ret = ((fsItem)obj).type();
			if ( !TextUtils.isEmpty(ret) ) return ret;
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Reads size, date, MIME type and flags in one query, where getSize and getLastModified each
	 * make a query of their own. A cursor with no row means the document is gone. The column
	 * indexes used below follow the order of the projection.
	 */
	static Object getStatsImpl(Object obj) throws Exception {
		final fsItem item = (fsItem)obj;
		Cursor cursor = null;
		try { 
			cursor = item.q(new String[] { Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS }, flagAll);
			if ( !cursor.moveToFirst() ) throw new FileNotFoundException();
			Stats result = new Stats();
			result.size = cursor.getLong(0);
			result.lastModified = cursor.getLong(1);
			result.canWrite = canWriteHelper( cursor.getString(2), cursor.getInt(3) );
			return result;
		} finally {
			closeQuietly(cursor);
		}
	}
	
	static Object getStats(Object item, long rethrow) {
		try {
			return getStatsImpl(item);
		} catch (Exception e) {
			Utility.setRethrow(rethrow, e);
			return null;
		}
	}
	
	/**
	 * Holder returned as a plain Object and read back through the getStats_ accessors below.
	 */
	static class Stats {
		public long size, lastModified;
		public boolean canWrite;
	}
	static long getStats_size(Object obj) {return ((Stats)obj).size;}
	static long getStats_lastModified(Object obj) {return ((Stats)obj).lastModified; }
	static boolean getStats_canWrite(Object obj) {return ((Stats)obj).canWrite; }
	
	/**
	 * The opportunist getters return only values cached by listContents, and -1 for items built
	 * any other way; they never query the provider.
	 */
	static long getSizeOpportunist(Object obj) {
		return ((fsItem)obj).m_opportunistSize;
	}
	static long getLastModifiedOpportunist(Object obj) {
		return ((fsItem)obj).m_opportunistLastModified;
	}
	
	/**
	 * Queries the provider on every call; a missing row or null column becomes
	 * FileNotFoundException, and any failure returns -1.
	 */
	static long getSize(Object obj, long rethrow) {
		try {
			return ((fsItem)obj).queryLong(Document.COLUMN_SIZE);
		} catch (Exception e) {
			Utility.setRethrow(rethrow, e);
			return -1;
		}
	}

	static long getLastModified(Object obj, long rethrow) {
		try {
			return ((fsItem)obj).queryLong(Document.COLUMN_LAST_MODIFIED);
		} catch (Exception e) {
			Utility.setRethrow(rethrow, e);
			return -1;
		}
	}
    /**
     * An empty MIME type gives false. Otherwise write access is granted if the document is
     * deletable, is a folder that accepts new children, or has writable contents. Example: flags
     * with only FLAG_DIR_SUPPORTS_CREATE give true for a directory and false for a file.
     */
    static boolean canWriteHelper(String mimeType, int flags) {
        if (TextUtils.isEmpty(mimeType)) return false;
        if ( (flags & Document.FLAG_SUPPORTS_DELETE ) != 0 ) {
            return true;
        }
        if (Document.MIME_TYPE_DIR.equals(mimeType) && (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
			return true;
        } else if (!TextUtils.isEmpty(mimeType) && (flags & Document.FLAG_SUPPORTS_WRITE) != 0) {
            return true;
		} else {
			return false;
		}
    }
    /**
     * On an item with nothing cached this can issue two queries, one for the type and one for the
     * flags.
     */
    static boolean canWrite(Object obj, long rethrow) {
        try {
            final fsItem item = (fsItem)obj;
            return canWriteHelper(item.type(), item.flags());
        } catch (Exception e) {
            Utility.setRethrow(rethrow, e);
            return false;
        }
    }
    /**
     * Tri-state result using only cached values: 1 or 0 from canWriteHelper, or -1 when the flags
     * are still -1 or the MIME type was never read.
     */
    static int canWriteOpportunist(Object obj) {
		try {
			final fsItem item = (fsItem)obj;
			if ( item.m_mimeType != null && item.m_flags != -1 ) {
				return (canWriteHelper(item.m_mimeType, item.m_flags) ? 1 : 0);
			}
		} catch (Exception e) {}
		return -1;	
	}
    
    static String getUri(Object obj) {
    	try {
    		return ((fsItem)obj).m_uri.toString();
    	} catch (Exception e) {
    		return null;
    	}
    }

	/**
	 * The listing uses flagAll so hidden names can match. Any failure returns null, the same
	 * result as "not found".
	 */
	static Object findChild(Object obj, String name) {
		try {
			// Linear scan over a full listing, so the cost grows with folder size; names are
			// compared exactly and case-sensitively.
			Object[] children = listContents(obj, flagAll, 0);
			if (children != null) {
				for (Object c : children) {
					try {
						if ( ((fsItem)c).name().equals(name) ) return c;
					} catch (Exception e) {}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

    /**
     * The string is parsed without checks; existence is then tested by querying the document ID,
     * and a missing document is reported as FileNotFoundException.
     */
    static Object findItem(String uri, long rethrow) {
        try {
            fsItem item = new fsItem();
            item.m_uri = Uri.parse(uri);
            if (! item.exists()) throw new FileNotFoundException();
            return item;
        } catch (Exception e) {
            Utility.setRethrow(rethrow, e);
            return null;
        }
    }

	/**
	 * Any failure, whether a bad cast or a missing document, reads as not a folder.
	 */
	static boolean isFolder(Object obj) {
		try {
			return ((fsItem)obj).isDirectory();
		} catch (Exception e) {
			return false;
		}		
	}
	/**
	 * Providers may hand back a document whose display name differs from the one requested. With
	 * overwrite false, that document is deleted and creation is retried once as
	 * application/binary; if the name still differs, FileAlreadyExists is thrown. With overwrite
	 * true, any returned name is accepted and nothing is deleted.
	 */
	static Object createFileEx(Object folder, String name, String mime, boolean overwrite) throws Exception {
		fsItem item = (fsItem)folder;
		Uri uri = DocumentsContract.createDocument(getCR(), item.m_uri, mime, name);
		// A null URI from the provider is returned as null rather than thrown.
		if (uri == null) return null;
		fsItem result = new fsItem();
		result.m_uri = uri;
		// result.name() queries the new document's display name, which is where a renamed result
		// shows up.
		if (!overwrite && !result.name().equals(name)) {
			try {
				DocumentsContract.deleteDocument(getCR(), uri);
			} catch (Exception e) {}
			// The retry passes application/binary, so recursion stops after one extra attempt: a
			// second mismatch reaches the throw.
			if ( !mime.equals("application/binary") ) {
				return createFileEx(folder, name, "application/binary", false);
			}
			throw new Utility.FileAlreadyExists();
		}
		return result;
	}
	
	static Object createFolder(Object folder, String name, boolean overwrite, long rethrow) { 
		try {
			return createFileEx(folder, name, Document.MIME_TYPE_DIR, overwrite);
		} catch (Exception e) {
			Utility.setRethrow(rethrow, e);
			return null;
		}
	}
	static Object createFile(Object folder, String name, String mime, boolean overwrite, long rethrow) { 
		try {
			return createFileEx(folder, name, mime, overwrite);
		} catch (Exception e) {
			Utility.setRethrow(rethrow, e);
			return null;
		}
	}
	
	/**
	 * Builds the tree child-documents URI from the item's document ID and reports empty when the
	 * cursor has no first row. The item's URI must be tree-based for these DocumentsContract
	 * builders.
	 */
	static boolean isFolderEmpty(Object obj) throws FileNotFoundException {
		fsItem item = (fsItem)obj;
		Cursor cursor = null;
		try {
			fsItem query = new fsItem();
			query.m_uri = DocumentsContract.buildChildDocumentsUriUsingTree(item.m_uri, DocumentsContract.getDocumentId(item.m_uri));
			cursor = query.q(Document.COLUMN_DOCUMENT_ID);
			return !cursor.moveToFirst();
		}
		finally {
			closeQuietly(cursor);
		}
	}
	
	/**
	 * Makes one children query and builds an fsItem for each row, pre-filling name, type, flags,
	 * date and size. Child URIs are built under the parent's tree.
	 */
	static Object[] listContents(Object obj, int listFiles) throws FileNotFoundException {
		fsItem item = (fsItem)obj;
		Cursor cursor = null;
		try {
			LinkedList<fsItem> result = new LinkedList<fsItem>();
			{
				fsItem query = new fsItem();
				query.m_uri = DocumentsContract.buildChildDocumentsUriUsingTree(item.m_uri, DocumentsContract.getDocumentId(item.m_uri));
				cursor = query.q(
					new String[] { 
						Document.COLUMN_DOCUMENT_ID,
						Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
						Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE
					}, listFiles);
				while ( cursor.moveToNext() ) {
					String name = cursor.getString(1);
					// Rows without a display name are skipped, since later name matching relies on
					// it.
					if (TextUtils.isEmpty(name)) continue;
					// Example: with listFiles = flagFiles|flagFolders (3) a name like ".nomedia"
					// is dropped, while flagAll (7) keeps it.
					if ( (listFiles & flagHidden) == 0 && name.startsWith(".") ) continue;
					String id = cursor.getString(0);
					Uri uri = DocumentsContract.buildDocumentUriUsingTree(item.m_uri, id);
					fsItem child = new fsItem();
					child.m_uri = uri;
					child.m_name = name;
					child.m_mimeType = cursor.getString(2);
					child.m_flags = cursor.getInt(3);
					child.m_opportunistLastModified = cursor.getLong(4);
					child.m_opportunistSize = cursor.getLong(5);
					result.add(child);
				}
			}
			return result.toArray();
		} finally {
			closeQuietly(cursor);
		}
	}
	
	static Object[] listContents(Object obj, int listFiles, long rethrow) {
		try { 
			return listContents(obj, listFiles);
		} catch (Exception e) {
			Utility.setRethrow(rethrow, e);
			return null;
		}
	}
	
	static void close(Object obj) {
		try {
			((ParcelFileDescriptor)obj).close();
		} catch (Exception e) {}
	}
	/**
	 * Returns the raw descriptor number, which stays owned by the ParcelFileDescriptor; closing
	 * that object invalidates it. Returns -1 on failure.
	 */
	static int getFD(Object obj) {
		try {
			return ((ParcelFileDescriptor)obj).getFd();
		} catch (Exception e) {
			return -1;
		}
	}
	
	
	static ContentResolver getCR() {
		return Utility.anyContext().getContentResolver();
	}
	
	/**
	 * An IllegalArgumentException from the resolver is reported as file-not-found; any other
	 * failure passes on the exception itself.
	 */
	static Object openURI(Uri uri, String mode, long rethrow) {
		try {
			return getCR().openFileDescriptor(uri, mode);
		} catch (IllegalArgumentException e) {
			Utility.setRethrowFileNotFound(rethrow);
			return null;			
		} catch (Exception e) {
			Utility.setRethrow(rethrow, e);
			return null;
		}
	}
	static Object openURI(String uri, String mode, long rethrow) {
		return openURI(Uri.parse(uri), mode, rethrow);
	}
	static Object open(Object item, String mode, long rethrow) {
		return openURI(((fsItem)item).m_uri, mode, rethrow);
	}
	
	/**
	 * The flags are bit values.
	 */
	final static int flagFiles = 1;
	final static int flagFolders = 2;
	final static int flagHidden = 4;
	/**
	 * 1 | 2 | 4 = 7.
	 */
	final static int flagAll = flagFiles | flagFolders | flagHidden;
	
	static String getName(Object obj) {
		try {
			return ((fsItem)obj).name();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Bare item with only a URI; every property is fetched lazily on first use.
	 */
	static fsItem wrapUri(Uri uri) {
		fsItem item = new fsItem();
		item.m_uri = uri;
		return item;
	}
	/**
	 * Cache markers: m_flags of -1 and null strings mean not yet read. The opportunist fields are
	 * filled only by listContents.
	 */
	static class fsItem {
		public Uri m_uri;
		public int m_flags = -1;
		public long m_opportunistSize = -1, m_opportunistLastModified = -1;
		public String m_name, m_mimeType;
		
		private Cursor q(String item) {
			return q(new String[]{item}, flagAll);
		}
		
		private Cursor q(String[] query, int flags) {
			return getCR().query(m_uri, query, null, null, null);
		}
		
		/**
		 * Unlike q, this leaves the cursor open and on its first row for the caller to read and
		 * close; a missing row or null value closes it and throws.
		 */
		Cursor query(String item) throws FileNotFoundException {
			Cursor c = getCR().query(m_uri, new String[]{item}, null, null, null);
			if ( !c.moveToFirst() || c.isNull(0) ) { closeQuietly(c); throw new FileNotFoundException(); }
			return c;
		}
		
		long queryLong(String name) throws FileNotFoundException {
			Cursor c = null;
			try {
				c = q(name);
				// A null column is treated the same as a missing row.
				if ( !c.moveToFirst() || c.isNull(0) ) throw new FileNotFoundException();
				return c.getLong(0);
			} finally {
				closeQuietly(c);
			}
		}
		String queryString(String name) throws FileNotFoundException {
			Cursor c = null;
			try {
				c = q(name);
				if ( !c.moveToFirst() || c.isNull(0) ) throw new FileNotFoundException();
				return c.getString(0);
			} finally {
				closeQuietly(c);
			}
		}
		int queryInt(String name) throws FileNotFoundException {
			Cursor c = null;
			try {
				c = q(name);
				if ( !c.moveToFirst() || c.isNull(0) ) throw new FileNotFoundException();
				return c.getInt(0);
			} finally {
				closeQuietly(c);
			}
		}
		/**
		 * Fetched once and then cached until newURI clears it.
		 */
		String type() throws FileNotFoundException {
			return m_mimeType != null ? m_mimeType : ( m_mimeType = queryString(Document.COLUMN_MIME_TYPE) );
		}
		int flags() throws FileNotFoundException {
			// The test is >= 0 because -1 marks flags that were never read.
			return m_flags >= 0 ? m_flags : ( m_flags = queryInt(Document.COLUMN_FLAGS) );
		}
		
		boolean isDirectory() throws FileNotFoundException {
			return type().equals(Document.MIME_TYPE_DIR);
		}

		/**
		 * Any exception, such as a malformed URI or denied access, counts as not existing.
		 */
		boolean exists() {
			Cursor c = null;
			try {
				c = q(Document.COLUMN_DOCUMENT_ID);
				return c.getCount() > 0;
			} catch (Exception e) {
				return false;
			} finally {
				closeQuietly(c);
			}			
		}
		
		String name() throws FileNotFoundException {
			return m_name != null ? m_name : ( m_name = queryString(Document.COLUMN_DISPLAY_NAME) );
		}
		/**
		 * Only the name and MIME type are reset; m_flags and the opportunist values keep their old
		 * contents.
		 */
		void newURI(Uri newURI) {
			m_uri = newURI;
			m_name = null;
			m_mimeType = null;
		}
	}
	/**
	 * Overwrite modes for moveTo; only ow_fail and ow_overwrite trigger the check for an existing
	 * name.
	 */
	final static int ow_fail = 1;
	final static int ow_overwrite = 2;
	final static int ow_unique = 3;
}
