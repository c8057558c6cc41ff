/*
 * Downloads the package for one item id, unpacks it, and replaces that item's series and item rows
 * in the database with its contents. One shared instance holds the DAOs and context in static
 * fields, and the static sIsExc flag stops a new download from starting while one is running.
 * excecute shows a progress dialog and starts a DownloadApi task. Its doInBackground fetches
 * items.zip, unzips it, deletes the zip and parses mapping.xml into DlItems. Its onPostExecute
 * then runs on the main thread: it clears the flag, rewrites the rows, shows a success or failure
 * toast and dismisses the dialog.
 */
package tv.calriza.kyawasta.api;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tv.calriza.kyawasta.R;
import tv.calriza.kyawasta.db.ItemDao;
import tv.calriza.kyawasta.db.ItemDto;
import tv.calriza.kyawasta.db.SeriesDao;
import tv.calriza.kyawasta.db.SeriesDto;
import tv.calriza.kyawasta.item.DlItems;
import tv.calriza.kyawasta.item.Item;
import tv.calriza.kyawasta.util.Common;
import tv.calriza.kyawasta.util.CustomProgressDialog;
import tv.calriza.kyawasta.util.DebugUtils;
import tv.calriza.kyawasta.util.ZipDecompresser;

public class ItemDownloder {
    private static ItemDownloder sItemDownloder = null;
    private static SeriesDao sSeriesDao = null;
    private static ItemDao sItemDao = null;
    private static Context sContext = null;
    private static boolean sIsExc = false;
    private CustomProgressDialog mProgressDialog = null;

    /**
     * The context passed on the first call is the one kept. Later calls return the same instance
     * and ignore their argument until onDestoryInstance clears it.
     */
    public static ItemDownloder getInstance(Context context) {
        if (sItemDownloder == null) {
            sItemDownloder = new ItemDownloder(context);
        }
        return sItemDownloder;
    }

    /**
     * Only the instance reference is cleared. The static DAOs, context and flag keep their values
     * until a new instance is built.
     */
    public static void onDestoryInstance() {
        sItemDownloder = null;
    }

    private ItemDownloder(Context context) {
        sSeriesDao = new SeriesDao(context);
        sItemDao = new ItemDao(context);
        sContext = context;
    }

    /**
     * Returns without showing anything if a download is marked as running. The dialog is built
     * once per instance and shown again on each call.
     */
    public void excecute(int itemId) {
        if (sIsExc) {
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = new CustomProgressDialog(sContext, sContext.getString(R.string.progress_msg_download));
        }
        mProgressDialog.show();
        new DownloadApi(itemId).execute();
    }

    public class DownloadApi extends AsyncTask<Void, Void, DlItems> {
        private int mItemId = 0;

        public DownloadApi(int itemId) {
            this.mItemId = itemId;
        }

        @Override
        protected DlItems doInBackground(Void... args) {
            DlItems items = null;
            // Returning null here still reaches onPostExecute, which clears the flag and shows the
            // failure toast.
            if (sIsExc) {
                return null;
            }
            sIsExc = true;

            // The session params are appended after item_id. For itemId 5 the URL is the download
            // URL, then "&item_id=5&", then the session params.
            String dlUrlString = Common.API_URL_DOWNLOAD + "&item_id=" + mItemId + "&" + Common.getSessionParams(sContext);

            // session params are left out of the log
            DebugUtils.printDebug("v", "[START] " + Common.API_URL_DOWNLOAD + "&item_id=" + mItemId);
            try {

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(dlUrlString);
                HttpResponse response = httpClient.execute(httpGet);
                // Each early return hands null to onPostExecute, which treats it as a failed
                // download.
                if (response == null) {
                    DebugUtils.printDebug("v", "[NG] response == null");
                    return items;
                } else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    DebugUtils.printDebug("v", "[NG] status == " + response.getStatusLine().getStatusCode());
                    return items;
                }

                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    DebugUtils.printDebug("v", "[NG] entity == null");
                    return items;
                }

                DebugUtils.printDebug("v", "[OK] download");

                DebugUtils.printDebug("v", "[START] is.read()");

                // Bytes are copied one at a time through buffered streams. The finally block
                // closes both streams even when a read or write throws. That IOException then
                // reaches the catch below and yields null.
                BufferedInputStream is = new BufferedInputStream(entity.getContent());

                File file = getDlFile();
                // false truncates any items.zip left from an earlier run.
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file, false));
                try {
                    int current = 0;
                    while ((current = is.read()) != -1) {
                        os.write(current);
                    }
                } finally {
                    os.close();
                    is.close();
                }
                DebugUtils.printDebug("v", "[OK] fileSize=" + file.length());

                DebugUtils.printDebug("v", "[START] unzip");
                ZipDecompresser.unzip(file);
                // The zip is deleted once it is extracted. mapping.xml is then read from the
                // directory that getItemDir gives for this item id.
                file.delete();
                DebugUtils.printDebug("v", "[OK] unzip " + Common.getAppDir());

                File mappingFile = new File(getItemDir(), "mapping.xml");
                String xml = Common.getXml(mappingFile);
                DebugUtils.printDebug("v", xml);

                items = new DlItems();
                DebugUtils.printDebug("v", "[START] xml mapping ");
                items.mappingXml(xml);

                DebugUtils.printDebug("v", "[OK] xml mapping " + items);

            } catch (ClientProtocolException e) {
                DebugUtils.printDebug("v", "[NG] ClientProtocolException=" + e.getMessage());
                items = null;
            } catch (IOException e) {
                DebugUtils.printDebug("v", "[NG] IOException=" + e.getMessage());
                items = null;
            }

            return items;
        }


        @Override
        protected void onPostExecute(DlItems items) {
            DebugUtils.printDebug("v", "[START] onPostExecute");

            sIsExc = false;

            if (items != null) {
                DebugUtils.printDebug("v", "[OK] items " + items.toString());

                int seriesId = items.seriesId;

                // Rows for this seriesId are deleted before inserting, so downloading the same
                // series again replaces its rows instead of adding duplicates.
                sSeriesDao.deleteBySeriesId(String.valueOf(seriesId));
                sItemDao.deleteBySeriesId(String.valueOf(seriesId));

                File iconFile = getItemFile(items.seriesIcon);
                // The icon is stored as null when its name resolves outside the item directory.
                byte[] iconData = iconFile != null ? Common.getByteDataForItem(iconFile) : null;
                SeriesDto seriesDto = new SeriesDto("", String.valueOf(items.seriesId), iconData);
                sSeriesDao.insert(seriesDto);

                // child_id is the 1-based position in itemList, so the third entry is stored with
                // child_id 3.
                for (int i = 0; i < items.itemList.size(); i++) {

                    Item itemItem = items.itemList.get(i);

                    File item1File = null;
                    File item2File = null;
                    File item3File = null;

                    byte[] item1Data = null;
                    byte[] item2Data = null;
                    byte[] item3Data = null;

                    // Each of the three slots is optional. A null or empty name, or a name that
                    // resolves outside the item directory, leaves that slot's data null.
                    if (itemItem.item_1 != null && !itemItem.item_1.equals("")) {
                        item1File = getItemFile(itemItem.item_1);
                        if (item1File != null) {
                            item1Data = Common.getByteDataForItem(item1File);
                        }
                    }
                    if (itemItem.item_2 != null && !itemItem.item_2.equals("")) {
                        item2File = getItemFile(itemItem.item_2);
                        if (item2File != null) {
                            item2Data = Common.getByteDataForItem(item2File);
                        }
                    }
                    if (itemItem.item_3 != null && !itemItem.item_3.equals("")) {
                        item3File = getItemFile(itemItem.item_3);
                        if (item3File != null) {
                            item3Data = Common.getByteDataForItem(item3File);
                        }
                    }

                    ItemDto itemDto = new ItemDto();

                    itemDto.series_id = items.seriesId;
                    itemDto.child_id = i + 1;
                    itemDto.count = itemItem.count;
                    itemDto.item_1 = item1Data;
                    itemDto.item_2 = item2Data;
                    itemDto.item_3 = item3Data;
                    itemDto.layer = itemItem.layer;
                    itemDto.pos_x = itemItem.pos_x;
                    itemDto.pos_y = itemItem.pos_y;
                    itemDto.scale = itemItem.scale;
                    itemDto.rotate = itemItem.rotate;

                    sItemDao.insert(itemDto);
                }

                DebugUtils.printDebug("v", "[OK] onPostExecute " + items.toString());

                // This runs only after the loop has read every file under items into byte arrays.
                File file = new File(Common.getAppDir(), "items");
                Common.cleanFile(file);
                DebugUtils.printDebug("v", "[OK] onPostExecute " + items.toString());

                Toast.makeText(sContext, sContext.getString(R.string.toast_msg_download_success), Toast.LENGTH_SHORT).show();

            } else {
                DebugUtils.printDebug("v", "[NG] onPostExecute items = null");
                Toast.makeText(sContext, sContext.getString(R.string.toast_msg_download_failed), Toast.LENGTH_SHORT).show();
            }

            DebugUtils.printDebug("v", "[END] onPostExecute");

            // Reached on both the success and failure branches, so the dialog is dismissed either
            // way.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        /**
         * The zip always goes to the same path in the app directory.
         */
        private File getDlFile() {
            return new File(Common.getAppDir(), "items.zip");
        }

        private File getItemDir() {
            return new File(Common.getAppDir() + "/items/item_" + mItemId);
        }

        /**
         * Returns the file only if its canonical path lies inside the item directory, and null
         * otherwise. The separator is appended so that a sibling such as item_50 does not pass the
         * prefix test for item_5. For example, "../x.png" resolves to items/x.png, which lacks the
         * prefix, so null is returned.
         */
        private File getItemFile(String name) {
            File dir = getItemDir();
            File file = new File(dir, name);
            try {
                String dirPath = dir.getCanonicalPath() + File.separator;
                if (file.getCanonicalPath().startsWith(dirPath)) {
                    return file;
                }
                DebugUtils.printDebug("v", "[NG] item file outside item dir: " + name);
            } catch (IOException e) {
                DebugUtils.printDebug("v", "[NG] IOException=" + e.getMessage());
            }
            return null;
        }
    }
}
