/*
 * Runs one sync pass of a folder through syncFolder and reports progress through a SyncStatus and
 * a SyncListener2. It first learns the server revision, either given by the caller or queried. If
 * the server revision is 0 or the folder is missing, it recreates the folder and uploads every
 * local record; otherwise it downloads changes in batches through StreamCallback and then commits
 * pending local records in batches. The static fields step, progress and maxProgress hold the
 * progress bookkeeping and are shared by every call and by ConnectionCallback and StreamCallback.
 * Each EurekaClient server call is retried once on UnspecifiedTianshuException, and any other
 * TianshuException ends the pass with a code or a wait time set.
 */
package com.pelrofen.sync;

import com.pelrofen.cloud.ChangeRecord;
import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.cloud.FileEntry;
import com.pelrofen.cloud.Folder;
import com.pelrofen.cloud.TransferState;
import com.pelrofen.e.error.TianshuException;
import com.pelrofen.e.error.UnspecifiedTianshuException;
import com.pelrofen.e.error.WrappedTianshuException;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class FolderSync {
	/**
	 * Percent added per processed item; each phase sets it before its loop, and both callbacks
	 * read it.
	 */
	static float step = 1;
	/**
	 * Current percent of the pass; the reset path sets it to 12 and the update path sets it to 8.
	 */
	static float progress = 0;
	/**
	 * Upper bound that ConnectionCallback clamps progress to while uploading.
	 */
	static float maxProgress = 100;

	/**
	 * A giveRev of 0 or more is used as the server revision and skips the query. A negative total
	 * makes the download size an estimate from the revision gap. A null listener is replaced by
	 * NullListener so later calls need no null checks. The returned status keeps code 200 and
	 * waitTime -1 unless a branch sets them.
	 */
	public static SyncStatus syncFolder(final SyncAdapter root, SyncListener2 listener2, final int giveRev, int total) {
		final SyncStatus result = new SyncStatus(root.getSyncStatus().getName());
		if (listener2 == null) {
			listener2 = new NullListener();
		}
		final SyncListener2 listener = listener2;
		final ConnectionCallback callback = new ConnectionCallback(result, listener);

		boolean reset = false;
		// set when the server reported the folder as missing (302)
		boolean notFound = false;

		result.setProgress(2);
		listener.onStateChanged(result);

		final Folder f = root.getSyncStatus();
		final int lastDelete = f.getRevision();
		final String folder2 = f.getName();
		result.setRemoteVersion(lastDelete);

		int remoteRev;
		int localRev = lastDelete;

		{ // make sure folder exists;
			int rev = 0;
			try {
				result.setProgress(5);
				listener.onStateChanged(result);

				if (giveRev >= 0) {
					rev = giveRev;
				} else {
					Folder sf = null;
					try {
						sf = EurekaClient.queryFolder(folder2);
					} catch (final UnspecifiedTianshuException e) {
						sf = EurekaClient.queryFolder(folder2);
					}
					if (sf != null) {
						EurekaClient.logDebug("folder " + sf.getName() + "\t" + sf.getRevision());
						rev = sf.getRevision();
					} else {
						// The folder could not be queried, so the caller is asked to wait 600000
						// ms plus 0 to 99 s taken from the clock; clock millis ending in 37 give
						// 637000 ms.
						result.setWaitTime(600 * 1000 + (System.currentTimeMillis() % 100) * 1000);
						return result;
					}
				}
				result.setProgress(8);
				listener.onStateChanged(result);

				EurekaClient.logDebug(rev + " <> " + lastDelete);
				// The server is behind the local revision: a server revision of 0 forces a full
				// re-upload, and any other value is passed to markAllPending before the normal
				// update path runs.
				if (rev < lastDelete) {
					if (rev == 0) {
						reset = true;
					} else {
						root.markAllPending(rev);
					}
				}
				remoteRev = rev;
			} catch (final TianshuException e) {
				e.printStackTrace();
				EurekaClient.logInfo("query folder:", e);
				final int code = e.getCode();
				// These two codes return at once with that code and no wait.
				if (code == -105 || code == -102) {
					result.setCode(code);
					result.setWaitTime(0);
					return result;
				}
				// Code 302 sends the pass down the reset path, which creates the folder before
				// uploading.
				if (code == 302) {
					reset = true;
					notFound = true;
					remoteRev = rev;
				} else {
					// Code -304 asks for a retry after the jittered wait; any other code is
					// returned with its message.
					if (code == -304) {
						result.setWaitTime(600 * 1000 + (System.currentTimeMillis() % 100) * 1000);
						return result;
					}
					result.setErrorMessage(e.getMessage());
					result.setCode(code);
					return result;
				}
			}
		}

		if (reset) {
			try {
				if (notFound) {
					result.setProgress(9);
					listener.onStateChanged(result);
					try {
						EurekaClient.createFolder(folder2);
					} catch (final UnspecifiedTianshuException e) {
						EurekaClient.createFolder(folder2);
					}
				}

				// maxProgress returns to 100 here because an earlier pass may have lowered this
				// shared value.
				progress = 12;
				maxProgress = 100;
				result.setProgress(progress);
				listener.onStateChanged(result);
				final Vector<ChangeRecord> data = root.listFiles(folder2, 0, remoteRev + 1);
				final int count = data.size();
				if (count > 0) {
					result.setProgress(16);
					listener.onStateChanged(result);

					int from = 0;

					// The 84 points between 16 and 100 are split over the records; 42 records give
					// a step of 2.
					step = 84f / count;
					// Each round opens a commit and uploads from index from. The TransferState
					// total is the index the upload reached, and its code is the new server
					// revision.
					while (from < count) {
						String sbid = null;
						try {
							sbid = EurekaClient.batchCommit(folder2, remoteRev, 0);
						} catch (final UnspecifiedTianshuException e) {
							sbid = EurekaClient.batchCommit(folder2, remoteRev, 0);
						}
						TransferState state = null;
						try {
							state = EurekaClient.uploadFile(sbid, data, from, callback);
						} catch (final UnspecifiedTianshuException e) {
							state = EurekaClient.uploadFile(sbid, data, from, callback);
						}
						final int cont = state.getTotal();
						final int newrev = state.getCode();
						for (int i = from; i < cont; i++) {
							final ChangeRecord entry = data.get(i);
							// Only records the server revision covers are applied, but every
							// record in the range counts toward uploadCount and progress.
							if (entry.getRevision() <= newrev) {
								root.applyRemoteItem(entry);
							}
							result.uploadCount++;
							result.addProgress(step);
							listener.onStateChanged(result);
						}
						EurekaClient.logDebug("upload all data to server :" + newrev);
						// The base version is saved after each round, so completed rounds survive
						// a failure in a later one.
						root.setBaseVersion(newrev);

						from = cont;
						localRev = newrev;
						remoteRev = newrev;
					}
				}
			} catch (final TianshuException e) {
				e.printStackTrace();
				EurekaClient.logInfo("commit all:", e);
				final int code = e.getCode();
				if (code == -105 || code == -102) {
					result.setCode(code);
					result.setWaitTime(0);
					return result;
				}
				// In this path, -304 waits a fixed 600000 ms with no jitter.
				if (code == -304) {
					result.setWaitTime(600 * 1000);
					return result;
				}
				result.setErrorMessage(e.getMessage());
				result.setCode(code);
				return result;
			}
		} else {
			// When the local revision is at least 1000000000, server files that the adapter has no
			// version for and that are not newer than the local revision are downloaded whole into
			// memory and written as text.
			if (lastDelete >= 1000000000) {
				try {
					Vector<FileEntry> deletes = null;
					try {
						deletes = EurekaClient.listFiles(folder2);
					} catch (final UnspecifiedTianshuException e) {
						deletes = EurekaClient.listFiles(folder2);
					}
					for (final FileEntry entry : deletes) {
						final int rev = root.getVersion(entry);
						if (rev < 0) {
							if (entry.getRevision() <= lastDelete) {
								final ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
								try {
									EurekaClient.downloadFile(folder2, entry.getName(), baos, null, -1);
								} catch (final UnspecifiedTianshuException e) {
									EurekaClient.downloadFile(folder2, entry.getName(), baos, null, -1);
								}
								root.writeText(folder2, entry.getName(), entry.getRevision(), baos.toString(), entry.getLastModified());
								result.downloadCount++;
							}
						}
					}
				} catch (final TianshuException e) {
					e.printStackTrace();
					final int code = e.getCode();
					if (code == -105 || code == -102) {
						result.setCode(code);
						result.setWaitTime(0);
						return result;
					}
					if (code == -304) {
						result.setWaitTime(600 * 1000);
						return result;
					}
					result.setErrorMessage(e.getMessage());
					result.setCode(code);
					return result;
				}
			}

			// Layout of the bar: downloads fill from 8 up to bar_start, and commits fill from
			// bar_start + 2 up to maxProgress. With total 30 and 10 pending, max is 40, bar_start
			// is 8 + 67.5 = 75.5, maxProgress is 22.5 + 75.5 + 2 = 100, and step is 2.25.
			progress = 8;
			// Example: server revision 120 and local revision 100 give an estimate of 20; Math.max
			// keeps it from going below 0.
			if (total < 0) {
				total = Math.max(0, remoteRev - lastDelete);
			}
			final int c1 = root.countPending(false);
			final int c2 = root.countPending(true);
			int count = c1 + c2;
			float max = count + total;
			// The floor of 1 avoids dividing by zero when nothing is pending and nothing is to be
			// downloaded; bar_start is then 8 and maxProgress is 10.
			if (max < 1) {
				max = 1;
			}
			final float bar_start = 8 + (float) total / max * 90;
			maxProgress = (float) count / max * 90 + bar_start + 2;

			step = 90 / max;
			final StreamCallback cb = new StreamCallback(result, bar_start, listener, root, folder2);
			try {
				EurekaClient.logDebug(">>批量更新 from: " + lastDelete);
				result.setProgress(progress);
				listener.onStateChanged(result);
				localRev = lastDelete;
				// StreamCallback records each chunk's revision in result, so this loop learns how
				// far each batch got. A batch that leaves the revision unchanged ends the pass
				// with -303, because it would otherwise repeat forever.
				while (localRev < remoteRev) {
					try {
						EurekaClient.batchUpdate(folder2, localRev, cb, -1, false, null);
					} catch (final UnspecifiedTianshuException e) {
						EurekaClient.batchUpdate(folder2, localRev, cb, -1, false, null);
					}
					final int newrev = result.getLocalVersion();
					// no progress made by the last batch
					if (newrev == localRev) {
						result.setCode(-303);
						return result;
					}
					localRev = newrev;
				}
				EurekaClient.logDebug("<<批量更新 to: " + localRev);
				root.setBaseVersion(localRev);
				progress = bar_start;
				result.setProgress(progress);
				listener.onStateChanged(result);
				remoteRev = localRev;
			} catch (final TianshuException e) {
				EurekaClient.logInfo("batchUpdate:", e);
				final int code = e.getCode();
				// Only -105 returns early here; -102 goes to the general error path. Code 350 is
				// logged, and the pass goes on to commit local data.
				if (code == -105) {
					result.setCode(code);
					result.setWaitTime(0);
					return result;
				}
				if (code == 350) {
					EurekaClient.logError("No updates");
				} else {
					if (code == -304) {
						result.setWaitTime(600 * 1000);
						return result;
					}
					// Chunks that were applied before the failure are kept by saving the revision
					// they reached.
					final int latest_ver = result.getLocalVersion();
					if (latest_ver > localRev) {
						root.setBaseVersion(latest_ver);
					}

					e.printStackTrace();
					result.setErrorMessage(e.getMessage());
					result.setCode(e.getCode());
					return result;
				}
			}

			EurekaClient.logDebug(">>提交本地数据");
			remoteRev += 1;
			final Vector<ChangeRecord> entries = root.listFiles(folder2, 7, remoteRev);
			progress += 2;
			result.setProgress(progress);
			listener.onStateChanged(result);
			int commitTotal = entries.size();
			EurekaClient.logDebug("<<listFile 完毕  $$$$$$$$$$$$$$$$$$$$$即将提交 " + commitTotal + " 个数据");
			if (commitTotal > 0) {
				try {
					int from = 0;
					// The remaining room is split over the records; progress 77.5, maxProgress 100
					// and 10 records give a step of 2.25.
					step = ((float) maxProgress - progress) / commitTotal;
					while (from < commitTotal) {
						EurekaClient.logDebug(">>$$$$$$$$$$$$$$$$$$$$$提交数据 from " + from);
						String sbid = null;
						try {
							sbid = EurekaClient.batchCommit(folder2, localRev, 0);
						} catch (final UnspecifiedTianshuException e) {
							sbid = EurekaClient.batchCommit(folder2, localRev, 0);
						}
						int next = from;
						ChangeRecord last = null;
						int status = 0;
						try {
							TransferState state = null;
							try {
								state = EurekaClient.uploadFile(sbid, entries, from, callback);
							} catch (final UnspecifiedTianshuException e) {
								state = EurekaClient.uploadFile(sbid, entries, from, callback);
							}
							EurekaClient.logDebug("<<提交数据完毕 " + "error(" + state.getRetries() + ")");
							final int newrev = state.getCode();
							next = state.getTotal();
							status = state.getRetries();
							localRev = newrev;
						} catch (final WrappedTianshuException e) {
							e.printStackTrace();
							Folder fff = null;
							try {
								fff = EurekaClient.queryFolder(folder2);
							} catch (final UnspecifiedTianshuException e1) {
								fff = EurekaClient.queryFolder(folder2);
							}
							if (fff == null) {
								result.setWaitTime(600 * 1000 + (System.currentTimeMillis() % 100) * 1000);
								return result;
							}
							localRev = fff.getRevision();
							// continue after the last entry matching the server revision
							for (int i = from; i < entries.size(); i++) {
								final ChangeRecord e2 = entries.get(i);
								if (e2.getRevision() == localRev) {
									next = i + 1;
								}
							}
							status = 0;
						}
						// Records are applied in order until the first one newer than the server
						// revision. Each applied record is counted by its action: 1 in
						// uploadCount, 2 in uploadDeleteCount and 3 in uploadUpdateCount.
						for (int i = from; i < next; i++) {
							result.addProgress(step);
							listener.onStateChanged(result);
							last = entries.get(i);
							EurekaClient.logDebug(last.getRevision() + "<>" + localRev);
							if (last.getRevision() <= localRev) {
								root.applyRemoteItem(last);
								switch (last.action) {
									case 1:
										result.uploadCount++;
										break;
									case 2:
										result.uploadDeleteCount++;
										break;
									case 3:
										result.uploadUpdateCount++;
										break;
									default:
										break;
								}
							} else {
								break;
							}
						}
						EurekaClient.logDebug(">>更新本地 版本号");
						root.setBaseVersion(localRev);
						EurekaClient.logDebug("《《更新本地 版本号");
						// The status comes from the upload's retries value. -1001, -14 and -15 are
						// thrown to the catch below. -12 applies a delete record at localRev + 1
						// and returns. -10 returns. -13 and -11 notify the listener and return;
						// -11 first applies an add or update record at localRev + 1. Any other
						// status moves on to the next batch.
						switch (status) {
							case -1001:
								result.setCode(status);
								throw new TianshuException(status, "user terminate sync.");
							case -15:
							case -14:
								throw new TianshuException(status, "batchUpload");
							case -13:
								break;
							case -12:
								for (int i = from; i < next; i++) {
									final ChangeRecord ee = entries.get(i);
									if (ee.getRevision() == localRev + 1) {
										if (ee.getAction() == 2) {
											listener.onItemSynced(last, status);
											root.applyRemoteItem(ee);
											break;
										}
									}
								}
								result.setWaitTime(0);
								return result;
							case -11:
								for (int i = from; i < next; i++) {
									final ChangeRecord ee = entries.get(i);
									if (ee.getRevision() == localRev + 1) {
										if (ee.getAction() == 1 || ee.getAction() == 3) {
											root.applyRemoteItem(ee);
											break;
										}
									}
								}
								break;
							case -10:
								result.setWaitTime(0);
								return result;
							default:
								// With status 0 and next 5, the next round starts at index 5;
								// reaching commitTotal ends the loop.
								from = next;
								continue;
						}
						listener.onItemSynced(last, status);
						result.setWaitTime(0);
						return result;
					}
				} catch (final TianshuException e) {
					e.printStackTrace();
					EurekaClient.logInfo("batchCommit", e);
					final int code = e.getCode();
					if (code == -304) {
						result.setWaitTime(600 * 1000);
						return result;
					}
					if (code == -105 || code == -102) {
						result.setCode(code);
						result.setWaitTime(0);
						return result;
					}
					// Code 351 ends the pass with no error and no wait.
					if (code == 351) {
						result.setWaitTime(0);
						return result;
					}
					result.setErrorMessage(e.getMessage());
					result.setCode(code);
					return result;
				}
			} else {
				EurekaClient.logDebug("no data to commit");
			}
		}
		// Reached only on success: the revision reached becomes the local version, and progress is
		// set to 100.
		result.setLocalVersion(localRev);
		result.setProgress(100);
		listener.onStateChanged(result);
		return result;
	}
}
