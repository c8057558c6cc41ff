/*
 * Downloads stamp data for a fixed set of item ids and stores it in the local database. A
 * process-wide singleton keeps the DAOs, context, listener and a running flag in static fields.
 * excecute starts a DownloadApi task whose background step fetches one zip per id, unpacks it and
 * parses its mapping.xml into DlItems. The main-thread step then replaces each series and its
 * items in the database with the unpacked images. Finally it removes the unpacked files and
 * reports the result through InitCompListener.onComp.
 */
package tv.calriza.kyawasta.api;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tv.calriza.kyawasta.db.ItemDao;
import tv.calriza.kyawasta.db.ItemDto;
import tv.calriza.kyawasta.db.SeriesDao;
import tv.calriza.kyawasta.db.SeriesDto;
import tv.calriza.kyawasta.item.DlItems;
import tv.calriza.kyawasta.item.Item;
import tv.calriza.kyawasta.util.Common;
import tv.calriza.kyawasta.util.DebugUtils;
import tv.calriza.kyawasta.util.ZipDecompresser;

public class InitApi {

	private static InitApi sInitApi;
	private static SeriesDao sSeriesDao;
	private static ItemDao sItemDao;
	/**
	 * Checked by excecute and doInBackground to avoid starting a second download while one is
	 * active.
	 */
	private static boolean sIsExc;
	private static Context sContext;
	private static InitCompListener sListener;
	
	
	



	/**
	 * Each id is one download; a run succeeds only if all five ids produce a DlItems.
	 */
	private static final int[] ITEM_IDS = { 1, 2, 3, 4, 5 };

	/**
	 * The instance keeps the first caller's context, but the listener is replaced on every call,
	 * so the latest caller receives the result.
	 */
	public static InitApi getInstance(Context context, InitCompListener listener) {
		if (sInitApi == null) {
			sInitApi = new InitApi(context);
		}
		sListener=listener;
		return sInitApi;
	}

	public interface InitCompListener {
		public void onComp(boolean b);
	}

	private InitApi(Context context) {
		sSeriesDao = new SeriesDao(context);
		sItemDao = new ItemDao(context);
		sContext = context;
	}

	public void excecute() {
		if (!sIsExc) {
			new DownloadApi().execute();
		}
	}

	public class DownloadApi extends
			AsyncTask<Void, Void, ArrayList<DlItems>> {

		@Override
		protected ArrayList<DlItems> doInBackground(Void... arg0) {
			// Claims the running flag on the worker thread; if the flag is already set, this run
			// returns null.
			if (sIsExc) {
				return null;
			} else {
				sIsExc = true;
			}

			ArrayList<DlItems> itemList = new ArrayList<DlItems>();
			
			try {
				HttpClient httpClient = new DefaultHttpClient();
				
				for (int id : ITEM_IDS) {

					String url = Common.API_URL_DOWNLOAD + "&item_id=" + id
							+ "&" + Common.getSessionParams(sContext);
					// session parameters are left out of the log
					DebugUtils.printDebug("v", "[START] " + Common.API_URL_DOWNLOAD + "&item_id=" + id);
					HttpGet httpGet = new HttpGet(url);
					HttpResponse response = httpClient.execute(httpGet);

					if (response == null) {
						DebugUtils.printDebug("v", "[NG] response == null");
						return null;
					}

					// A missing response, any non-200 status or a missing body ends the whole run
					// with null, even if earlier ids succeeded.
					int status = response.getStatusLine().getStatusCode();
					if (status != HttpStatus.SC_OK) {
						DebugUtils.printDebug("v", "[NG] status == " + status);
						return null;
					}
					HttpEntity entity = response.getEntity();
					if (entity == null) {
						DebugUtils.printDebug("v", "[NG] entity == null");
						return null;
					} else {
						DebugUtils.printDebug("v", "[OK] download");
					}

					DebugUtils.printDebug("v", "[START] is.read()");
					BufferedInputStream is = new BufferedInputStream(
							entity.getContent());
					// Every id reuses the same items.zip, which is overwritten and then deleted
					// once it has been unzipped.
					File file = getDlFile();
					BufferedOutputStream os = new BufferedOutputStream(
							new FileOutputStream(file, false));

					try {
						int data;
						while ((data = is.read()) != -1) {
							os.write(data);
						}
					} finally {
						os.close();
						is.close();
					}
					DebugUtils.printDebug("v", "[OK] fileSize=" + file.length());

					DebugUtils.printDebug("v", "[START] unzip");
					ZipDecompresser.unzip(file);
					file.delete();
					DebugUtils.printDebug("v", "[OK] unzip " + Common.getAppDir());

					// The unzipped archive must provide items/item_<id>/mapping.xml under the app
					// directory, e.g. items/item_3/mapping.xml for id 3.
					String xml = Common.getXml(new File(getItemDir(id),
							"mapping.xml"));

					DebugUtils.printDebug("v", xml);
					DlItems item = new DlItems();
					DebugUtils.printDebug("v", "[START] xml mapping ");
					item.mappingXml(xml);
					DebugUtils.printDebug("v", "[OK] xml mapping " + item);
					itemList.add(item);
				}

			} catch (ClientProtocolException e) {
				DebugUtils.printDebug("v", "[NG] ClientProtocolException="
						+ e.getMessage());
				// Network and file errors also return null, which onPostExecute reports as a
				// failure.
				return null;
			} catch (IOException e) {
				DebugUtils.printDebug("v", "[NG] IOException=" + e.getMessage());
				return null;
			}

			return itemList;
		}

		@Override
		protected void onPostExecute(ArrayList<DlItems> itemList) {
			DebugUtils.printDebug("v", "[START] onPostExecute");

			// Cleared before any result check so that a later excecute can start again, whether or
			// not this run worked.
			sIsExc = false;

			if (itemList == null || itemList.size() != ITEM_IDS.length) {
				sListener.onComp(false);
				DebugUtils.printDebug("v", "[NG] onPostExecute items = null");
				DebugUtils.printDebug("v", "[END] onPostExecute");
				return;
			}

			DebugUtils.printDebug("v", "[START] itemList.size()=" + itemList.size());


			for (DlItems items : itemList) {

				DebugUtils.printDebug("v", "[OK] items " + items.toString());

				// A series whose icon path resolves outside its item directory is skipped
				// entirely, and its existing database rows are kept.
				File seriesFile = getItemFile(
						items.seriesId, items.seriesIcon);
				if (seriesFile == null) {
					DebugUtils.printDebug("v", "[NG] series icon path " + items.seriesIcon);
					continue;
				}

				// Existing rows for the series are deleted before the inserts, so a rerun replaces
				// them rather than duplicating them.
				sSeriesDao.deleteBySeriesId(String.valueOf(items.seriesId));
				sItemDao.deleteBySeriesId(String.valueOf(items.seriesId));

				SeriesDto series = new SeriesDto("",
						String.valueOf(items.seriesId),
						Common.getByteDataForItem(seriesFile));
				
				sSeriesDao.insert(series);

				for (int i = 0; i < items.itemList.size(); i++) {

					Item item = items.itemList.get(i);

					byte[] item_1 = null;
					byte[] item_2 = null;
					byte[] item_3 = null;

					// Each of the three images is optional: a null or empty name, or a path
					// outside the item directory, leaves that column null.
					if (item.item_1 != null && !item.item_1.equals("")) {
						File item_1Img = getItemFile(
								items.seriesId, item.item_1);
						if (item_1Img != null) {
							item_1 = Common.getByteDataForItem(item_1Img);
						}
					}
					if (item.item_2 != null && !item.item_2.equals("")) {
						File item_2Img = getItemFile(
								items.seriesId, item.item_2);
						if (item_2Img != null) {
							item_2 = Common.getByteDataForItem(item_2Img);
						}
					}
					if (item.item_3 != null && !item.item_3.equals("")) {
						File item_3Img = getItemFile(
								items.seriesId, item.item_3);
						if (item_3Img != null) {
							item_3 = Common.getByteDataForItem(item_3Img);
						}
					}

					ItemDto itemDto = new ItemDto();
					itemDto.series_id = items.seriesId;
					// child_id numbers the items from 1 in mapping order, so the third entry gets
					// 3.
					itemDto.child_id = i + 1;
					itemDto.count = item.count;
					itemDto.item_1 = item_1;
					itemDto.item_2 = item_2;
					itemDto.item_3 = item_3;
					itemDto.layer = item.layer;
					itemDto.pos_x = item.pos_x;
					itemDto.pos_y = item.pos_y;
					itemDto.scale = item.scale;
					itemDto.rotate = item.rotate;

					sItemDao.insert(itemDto);
				}

				DebugUtils.printDebug("v", "[OK] onPostExecute " + items.toString());
			}

			// The unpacked files are removed only after every series has been copied into the
			// database.
			Common.cleanFile(new File(Common.getAppDir(), "items"));
			sListener.onComp(true);
			DebugUtils.printDebug("v", "[END] onPostExecute");
		}

		private File getItemDir(int id) {
			return new File(Common.getAppDir() + "/items/item_" + id);
		}

		private File getItemFile(int id, String name) {
			File dir = getItemDir(id);
			File file = new File(dir, name);
			try {
				// The separator is appended so that item_1 does not accept paths inside item_10; a
				// name like ../item_2/a.png resolves outside the directory and yields null.
				String base = dir.getCanonicalPath() + File.separator;
				if (file.getCanonicalPath().startsWith(base)) {
					return file;
				}
			} catch (IOException e) {
				DebugUtils.printDebug("v", "[NG] IOException=" + e.getMessage());
			}
			return null;
		}

		private File getDlFile() {
			return new File(Common.getAppDir(), "items.zip");
		}
	}
}
