import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;


/**
 *  RMS Manager class
 */
public final class RmsManager {

    // RMS OBJECTS/VARIABLES
    private static MainMIDlet midlet;
    /**
     * Only one record store is held open at a time: each method opens its store into this shared
     * field, and closeStore() closes it on every exit path. Calls must therefore not overlap.
     */
    private static RecordStore recordStore;
    private static RecordEnumeration recordEnum;
    private static int recordId;

    // RAM CACHES
    private static Vector inboxFolder = null;
    /**
     * A null cache means the folder has not been read yet. loadFolder() only reads the store while
     * its cache is null.
     */
    private static Vector draftsFolder = null;
    private static Vector sentFolder = null;
    private static Vector outboxFolder = null;


    // CONSTRUCTOR
    public RmsManager(MainMIDlet theMidlet, Display theDisplay) {

        // The field is static, so the most recently constructed manager's MIDlet is the one kept.
        midlet = theMidlet;
    }

// Functions

    /**
     * Reset local data
     */
    public final void reset() {

        // The open store is closed before the caches are dropped. After this, each folder is read
        // again from the store on its next load.
        closeStore();

        inboxFolder = null;
        draftsFolder = null;
        sentFolder = null;
        outboxFolder = null;
    }


    /**
     * Delete entire record store by name
     */
    public final int deleteStore(String name) {

        // A record store cannot be deleted while this MIDlet still has it open, so it is closed
        // first.
        closeStore();

        try {
            // delete it
            RecordStore.deleteRecordStore(name);

            // clear folder
            if (name.equals("inbox")) {
                // The cache is cleared only after the delete succeeded. Setting it to null makes
                // the next loadFolder() go back to the store.
                if (inboxFolder != null) {
                    inboxFolder.removeAllElements();
                    inboxFolder = null;
                }
            } else if (name.equals("drafts")) {
                if (draftsFolder != null) {
                    draftsFolder.removeAllElements();
                    draftsFolder = null;
                }
            } else if (name.equals("sent")) {
                if (sentFolder != null) {
                    sentFolder.removeAllElements();
                    sentFolder = null;
                }
            } else if (name.equals("outbox")) {
                if (outboxFolder != null) {
                    outboxFolder.removeAllElements();
                    outboxFolder = null;
                }
            }

            // Returns 1 on success and 0 on any failure, including a store that does not exist.
            return 1;

        } catch (RecordStoreNotFoundException rsnfe) {
            return 0;
        } catch (RecordStoreException rse) {
            return 0;
        }
    }

    /**
     * Close the open record store, if any
     */
    private static void closeStore() {

    	// Close errors are swallowed. If closing throws, recordStore and recordEnum keep their old
    	// values.
    	try {
            // close rs
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
                recordEnum = null;
            }

        } catch (RecordStoreNotOpenException rsnoe) {
        	// ignored
        } catch (RecordStoreException rse) {
        	// ignored
        }
    }


// DYNAMIC DATA
// =========================================

    /**
     * Returns the int saved in a record store, or 0 if none can be read
     * @param rsName record store name
     * @return the last saved int value
     */
    public final int getSavedInt(String rsName) {

        // Stays 0 when the store is missing, empty or unreadable.
        int intValue = 0;

        try {
            // open rs
            recordStore = RecordStore.openRecordStore(rsName, false);
            // A null comparator leaves the order unspecified, and the loop keeps the last value
            // read. saveInt() keeps the store to a single record, so normally there is only one.
            recordEnum = recordStore.enumerateRecords(null, null, true);

            while (recordEnum.hasNextElement()) {
                // get next record
                recordId = recordEnum.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(recordId));

                // read the int value
                // Reads the first 4 bytes big-endian. A shorter record raises EOFException, which
                // is handled as an IOException and gives 0.
                intValue = new DataInputStream(bais).readInt();
            }

            closeStore();
            return intValue;

        } catch (RecordStoreNotFoundException rsnfe) {
            closeStore();
            return 0;

        } catch (RecordStoreException rse) {
            closeStore();
            return 0;

        } catch (IOException ioe) {
            closeStore();
            return 0;
        }
	}


    /**
     * Saves a int value to RecStore
     * @param rsName record store name
     * @param intValue value to save
     */
    public final int saveInt(String rsName, int intValue) {

        try {
            // open recordstore. If the store can't be found, a new one will be created
            recordStore = RecordStore.openRecordStore(rsName, true);

            // if records exist, reset the record store - there is only one
            recordEnum = recordStore.enumerateRecords(null, null, true);

            // Only the first record is deleted. This relies on the store never holding more than
            // one.
            if(recordEnum.hasNextElement()) {
                recordId = recordEnum.nextRecordId();
                recordStore.deleteRecord(recordId);
            }

            // create a byte array output stream and a data output stream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos;
            dos = new DataOutputStream(baos);

            // write the int to the data output stream
            dos.writeInt(intValue);

            //  convert the byte array stream to a byte array and store it
            byte[] record = baos.toByteArray();
            // The record is exactly 4 bytes; for example, 258 is stored as 00 00 01 02.
            recordId = recordStore.addRecord(record, 0, record.length);

			closeStore();
            return 1;

        } catch (RecordStoreFullException rsfe) {
            closeStore();
            // Returning 99 lets callers tell a full store apart from other failures, which return
            // 0.
            return 99;
        } catch (IOException ioe) {
			closeStore();
            return 0;
        } catch (RecordStoreException rse) {
			closeStore();
            return 0;
        }
    }

    /**
     * Save or change a record
     */
    public final int saveRecord(String rsName, String data, int rid) {

        // A rid of 0 adds a new record, and any other rid overwrites that record. Returns the
        // record id used, or 0 on failure. RMS ids start at 1, so 0 is never a real id.
        try {
            // open recordstore. If the store can't be found, a new one will be created
            recordStore = RecordStore.openRecordStore(rsName, true);

            // create a byte array output stream and a data output stream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos;
            dos = new DataOutputStream(baos);

            // write the string to the data output stream
            dos.writeUTF(data);

            //  convert the byte array stream to a byte array and store it
            byte[] record = baos.toByteArray();

            if (rid == 0) {
                recordId = recordStore.addRecord(record, 0, record.length);   // new msg
            } else {
                recordId = rid;
                recordStore.setRecord(rid, record, 0, record.length);       // update
            }

            // The store must be closed before loadFolder() below reopens it into the same field.
            closeStore();


            // If the cache is not loaded yet, the whole folder is read from the store, including
            // the record just written. Otherwise only the cache is patched.
            if ("inbox".equals(rsName) && inboxFolder == null) {
                loadFolder(rsName);
            } else if ("drafts".equals(rsName) && draftsFolder == null) {
                loadFolder(rsName);
            } else if ("sent".equals(rsName) && sentFolder == null) {
                loadFolder(rsName);
            } else if ("outbox".equals(rsName) && outboxFolder == null) {
                loadFolder(rsName);
            } else {
                // A non-zero rid is passed as the replace flag, so an edit replaces the cached
                // entry with the same record id.
                addFolderData(rsName, recordId, data, rid);
            }

            return recordId;



        } catch (RecordStoreFullException rsfe) {
            closeStore();
            return 0;
        } catch (IOException ioe) {
            closeStore();
            return 0;
        } catch (RecordStoreNotFoundException rsnfe) {
            closeStore();
            return 0;
        } catch (RecordStoreException rse) {
            closeStore();
            return 0;
        }
    }

    /**
     * Deletes a record from recStore
     */
    public final int deleteRecord(String rsName, int rid) {

		// Opening with create=true turns a missing store into an empty one. The delete then fails
		// and 0 is returned. The RAM caches are left untouched here.
		try {
			// no need to enumerate...delete record directly
			recordStore = RecordStore.openRecordStore(rsName, true);
			recordStore.deleteRecord(rid);
			closeStore();
			return 1;

		} catch (RecordStoreNotFoundException rsnfe) {
			closeStore();
			return 0;

		} catch (RecordStoreNotOpenException rsnoe) {
			closeStore();
			return 0;

		} catch (RecordStoreException rse) {
			closeStore();
			return 0;
		}
    }


// FOLDER DATA
// =========================================

    /**
     * Gets a folder's records; OK to call multiple times
     */
    public final void loadFolder(String folder) {

		int newInboxMsgs = 0;

        // SAVE ON RAM - only load record once
		if ("inbox".equals(folder) && inboxFolder != null) {

			// update inbox list icon
			if (getInboxStatus() == 0) {			// no new
				// A cached inbox skips the store read; only the icon is refreshed from the cached
				// statuses.
				MainMIDlet.setListIcon(MainMIDlet.mainList, 1, "1");	// icon no new

			} else {										// new folder
				MainMIDlet.setListIcon(MainMIDlet.mainList, 1, "1a");	// icon blue
			}
			return;

		} else if ("drafts".equals(folder) && draftsFolder != null) {
			return;
		} else if ("sent".equals(folder) && sentFolder != null) {
			return;
		} else if ("outbox".equals(folder) && outboxFolder != null) {
			return;
		}

        // ok, first time loading
        try {
            // open recordstore
            recordStore = RecordStore.openRecordStore(folder, false);

            recordEnum = recordStore.enumerateRecords(null, null, true);

            byte[] data;
            while (recordEnum.hasNextElement()) {

				// record id
                recordId = recordEnum.nextRecordId();

                // get the byte array stored in the record store
                if ((data = recordStore.getRecord(recordId)) != null) {

                    // turn the byte array into a usable format
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);

                    // create a data input stream which reads from the input stream
                    // Expects the 2-byte length prefix written by writeUTF() in saveRecord().
                    String leftStr = new DataInputStream(bais).readUTF();

                    // Empty strings are skipped and never reach the cache.
                    if (leftStr != null && leftStr.length() > 0) {

                        // The new-message flag comes from the leading "N" that toRecordString()
                        // writes for status 0.
                        if ("inbox".equals(folder) && leftStr.startsWith("N")) {
                        	newInboxMsgs = 1;
                        }

                        // Each entry is inserted at index 0, so the cache holds records in reverse
                        // enumeration order.
                        addFolderData(folder, recordId, leftStr, 0);
                    }
                }
            }

            // cleanup
            closeStore();

            // update inbox list icon
			if ("inbox".equals(folder)) {
				if (newInboxMsgs > 0) {
					MainMIDlet.setListIcon(MainMIDlet.mainList, 1, "1a");
				} else {
					MainMIDlet.setListIcon(MainMIDlet.mainList, 1, "1");
				}
			}

        } catch (RecordStoreNotFoundException rsnfe) {
        	// If the store is missing, the cache stays null and the next call tries again. If a
        	// record is unreadable, the loop stops, the cache keeps what was read so far, and the
        	// icon is not updated.
        	closeStore();
        } catch (RecordStoreException rse) {
        	closeStore();
		} catch (EOFException eof) {
			closeStore();
        } catch (UTFDataFormatException udfe) {
			closeStore();
        } catch (IOException ioe) {
			closeStore();
        }
	}

	/**
	 * Returns 1 if any inbox item's status is "new", else 0
	 */
	private static int getInboxStatus() {

		// Status 0 means new. Returns 1 as soon as one new message is found.
		int rc = 0;

		if (inboxFolder != null && inboxFolder.size() > 0) {
			int cnt = inboxFolder.size();
			Message2 msg;

			try {
				for (int i=0; i<cnt; i++) {
					msg = (Message2)inboxFolder.elementAt(i);

					if (msg.status == 0) {
						rc = 1;
						break;
					}
				}
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				// ignored
			}
		}

		return rc;
	}

    /**
     * Builds the Messages Vector
     * @param folder - recstore (folder) name
     * @param rid - rec id
     * @param data - record data
     * @param replace - if it's a replacement (modification)
     */
	private static void addFolderData(String folder, int rid, String data, int replace) {

		// The subject is empty here, so the constructor's suffix split does nothing. Parsed fields
		// are assigned directly without that split.
		Message2 msg = new Message2("", "", 0, rid);

        // parse data
        int len = 0;
        if (data != null) {
        	len = data.length();
        }

        if (len > 0) {
            int field = 0;
            String sWorking;
            int segStart = 0, segStop, dataStart = 0, dataStop = len;
            char sep = '|';
            String segment;

			// read from new RS mgmt, parse out individual tokens
            sWorking = data;

            // Fields are read in order: status, date, sender, subject, suffix. Only text followed
            // by '|' is read, so a trailing piece without '|' is dropped. A '|' at index 0 stops
            // parsing at once. For example, "N|d|s|t|x|" gives status 0, date "d", sender "s",
            // subject "t" and suffix "x". A '|' inside a field shifts every later field.
            while ( (segStop = sWorking.indexOf(sep, segStart)) > 0) {

                // make sure you get there
                if (dataStart >= dataStop) {
                    break;
                }

                segment = data.substring(dataStart, segStop);

                if (field == 0) {
                    // Any first field other than "N" is treated as old (status 1).
                    if (segment.equals("N")) {
                        msg.status = 0;		//N
					} else {
                        msg.status = 1;		//O
					}

                } else if (field == 1) {
                    msg.date = segment;

                } else if (field == 2) {
                    msg.sender = segment;

                } else if (field == 3) {
                    msg.subject = segment;

                } else if (field == 4) {
                    msg.suffix = segment;
                }

                field++;
                segStart = segStop + 1;
                dataStart = segStart;
			}
		}

		try {
			// add message to folder vector
			if ("inbox".equals(folder)) {

				if (inboxFolder == null) {
					inboxFolder = new Vector();
				}

				if (replace > 0) {
					// INSERT/REPLACE

					int activeCnt = inboxFolder.size();
					int i = 0, d = 0;
					Message2 existing;

					// Linear search by record id. When a match is found, i is one past it, hence
					// i-1 below. With no match, the entry is added at the front.
					while(i < activeCnt && rid != d) {
                        existing = (Message2)inboxFolder.elementAt(i);
                        d = existing.recordId;
                        i++;
                    }

                    if(d == rid){
						inboxFolder.setElementAt(msg, i-1);
					} else {
						// must be zero as this is an INSERT
						inboxFolder.insertElementAt(msg, 0);
					}

				} else {
					// inserting at index 0
					inboxFolder.insertElementAt(msg, 0);
				}

			// ---------------------------------------------------------


			} else if ("drafts".equals(folder)) {

				if (draftsFolder == null)
					draftsFolder = new Vector();

				if (replace > 0) {
					// INSERT/REPLACE

					int activeCnt = draftsFolder.size();

					int i = 0, d = 0;
					Message2 existing;
					while(i < activeCnt && rid != d) {
                        existing = (Message2)draftsFolder.elementAt(i);
                        d = existing.recordId;
                        i++;
                    }

                    if(d == rid){
						draftsFolder.setElementAt(msg, i-1);
					} else {
						// must be zero as this is an INSERT
						draftsFolder.insertElementAt(msg, 0);
					}

				} else {
					// inserting at index 0
					draftsFolder.insertElementAt(msg, 0);
				}

			// ---------------------------------------------------------


			} else if ("sent".equals(folder)) {

				if (sentFolder == null)
					sentFolder = new Vector();

				if (replace > 0) {
					// INSERT/REPLACE

					int activeCnt = sentFolder.size();

					int i = 0, d = 0;
					Message2 existing;
					while(i < activeCnt && rid != d) {
                        existing = (Message2)sentFolder.elementAt(i);
                        d = existing.recordId;
                        i++;
                    }

                    if(d == rid)
						sentFolder.setElementAt(msg, i-1);
					else
						// must be zero as this is an INSERT
						sentFolder.insertElementAt(msg, 0);
				} else {
					// inserting at index 0
					sentFolder.insertElementAt(msg, 0);
				}


			// ---------------------------------------------------------


			} else if ("outbox".equals(folder)) {

				if (outboxFolder == null)
					outboxFolder = new Vector();

				if (replace > 0) {
					// INSERT/REPLACE

					int activeCnt = outboxFolder.size();

					int i = 0, d = 0;
					Message2 existing;
					while(i < activeCnt && rid != d) {
                        existing = (Message2)outboxFolder.elementAt(i);
                        d = existing.recordId;
                        i++;
                    }

                    if(d == rid)
						outboxFolder.setElementAt(msg, i-1);
					else
						// must be zero as this is an INSERT
						outboxFolder.insertElementAt(msg, 0);
				} else
					// inserting at index 0
					outboxFolder.insertElementAt(msg, 0);
			}

		} catch (ArrayIndexOutOfBoundsException aioobe) {
			// ignored
		}
	}


    /**
     * Removes an index item (message) from appropriate folder
     */
	public static void removeFolderItem(int folder, int deleteIx) {

		// Folder codes are 0 inbox, 1 drafts, 2 sent and 3 outbox. Only the RAM cache changes. An
		// out-of-range index is ignored.
		try {

			if (folder == 0) {

				if (inboxFolder == null || inboxFolder.size() <=0)
					return;

				inboxFolder.removeElementAt(deleteIx);

			}
				else if (folder == 1) {

				if (draftsFolder == null || draftsFolder.size() <=0)
					return;

				draftsFolder.removeElementAt(deleteIx);
			}
				else if (folder == 2) {

				if (sentFolder == null || sentFolder.size() <=0)
					return;

				sentFolder.removeElementAt(deleteIx);

			}else if (folder == 3) {

				if (outboxFolder == null || outboxFolder.size() <=0)
					return;

				outboxFolder.removeElementAt(deleteIx);
			}

		} catch (ArrayIndexOutOfBoundsException aioobe) {
			// ignored
		}
	}


    /**
     * Removes a record in appropriate folder by rid
     */
	public final void removeFolderItemById(String folder, int rid) {

		try {
			int folderInt = 0;
			Vector foldVect = null;

			if ("inbox".equals(folder)) {
				foldVect = inboxFolder;
				folderInt = 0;
			} else if ("drafts".equals(folder)) {
				foldVect = draftsFolder;
				folderInt = 1;
			} else if ("sent".equals(folder)) {
				foldVect = sentFolder;
				folderInt = 2;
			} else if ("outbox".equals(folder)) {
				foldVect = outboxFolder;
				folderInt = 3;
			}

			// The folder must be one of the four names and its cache must be loaded; otherwise
			// foldVect is null here.
			int fvc = foldVect.size();

			int i = 0;
			Message2 msg = null;
			while (i < fvc) {

				msg = (Message2)foldVect.elementAt(i);

					// Only the first entry with this record id is removed.
					if (rid == msg.recordId) {
						// remove it from the folder
						removeFolderItem(folderInt, i);

						// done, leave loop
						break;
					}

				// increment index
				i++;
			}

		} catch (ArrayIndexOutOfBoundsException aioobe) {
			// ignored
		}
	}

    /**
     * Gets folder label array
     */
	public static String[] getFolderLabels(int folder) {

		// Returns null, not an empty array, when the folder is empty, unloaded or unknown.
		String[] labels = null;
		String subStr = null;

		// fold vector
		Vector foldVect = null;
		if (folder == 0) {
			foldVect = inboxFolder;

		} else if (folder == 1) {
			foldVect = draftsFolder;

		} else if (folder == 2) {
			foldVect = sentFolder;

		} else if (folder == 3) {
			foldVect = outboxFolder;
		}

		int cnt = 0;
		if (foldVect != null) {
			cnt = foldVect.size();
		}

		// load array
		if (cnt > 0) {
			try {
				labels = new String[cnt];
				Message2 msg;

				for (int i=0; i<cnt; i++) {
					msg = (Message2)foldVect.elementAt(i);

					// verify string, trim if nec
					subStr = msg.subject;
					// Labels are the sender, a space, and at most the first 20 characters of the
					// subject. A 25-character subject is cut to 20.
					if (subStr.length() > 20) {
						labels[i] = msg.sender + " " + subStr.substring(0, 20);
					} else {
						labels[i] = msg.sender + " " + subStr;
					}
				}

			} catch (ArrayIndexOutOfBoundsException aioobe) {
				// ignored
			}
		}

		return labels;
	}


    /**
     * Gets a message object from appropriate folder Messages vector
     */
	public static Message2 getMessage(int folder, int index) {

		// fold vector
		Vector foldVect = null;
		if (folder == 0) {
			foldVect = inboxFolder;

		} else if (folder == 1) {
			foldVect = draftsFolder;

		} else if (folder == 2) {
			foldVect = sentFolder;

		} else if (folder == 3) {
			foldVect = outboxFolder;
		}

		Message2 msgObj = null;
		// Same precondition as removeFolderItemById(): the folder's cache must be loaded. An
		// out-of-range index returns null.
		if (foldVect.size() > 0) {
			try {
				msgObj = (Message2)foldVect.elementAt(index);

			} catch (ArrayIndexOutOfBoundsException aioobe) {
				// ignored
			}
		}

		return msgObj;
	}


    /**
	 * Returns a msg object/record field
	 * 0 recId
	 * 1 status
	 * 2 date
	 * 3 sender
	 * 4 subject
	 * 5 suffix
	 */
	public static String getMessageField(int folder, int index, int field) {

		String str = null;

		// fold vector
		Vector foldVect = null;
		if (folder == 0) {
			foldVect = inboxFolder;

		} else if (folder == 1) {
			foldVect = draftsFolder;

		} else if (folder == 2) {
			foldVect = sentFolder;

		} else if (folder == 3) {
			foldVect = outboxFolder;
		}

		if (foldVect.size() > 0) {
			try {
				Message2 msgObj = (Message2)foldVect.elementAt(index);

				// An unknown field code returns null.
				if (field == 0) {
					str = Integer.toString(msgObj.recordId);

				} else if (field == 1) {
					str = Integer.toString(msgObj.status);

				} else if (field == 2) {
					str = msgObj.date;

				} else if (field == 3) {
					str = msgObj.sender;

				} else if (field == 4) {
					str = msgObj.subject;

				} else if (field == 5) {
					str = msgObj.suffix;
				}

			} catch (ArrayIndexOutOfBoundsException aioobe) {
				// ignored
			}
		}

		return str;
	}
}
