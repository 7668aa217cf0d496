/*
 * Keeps a list of FolderInfo records (uid, name, position) in an XML file under the app's data
 * directory, and reads, adds, removes, updates, renumbers and syncs that list. Each add, remove,
 * update and renumber reads the whole file with readFolders, changes the list in memory and writes
 * the whole list back through writeFolders or saveFolders. Those write to a temp file first and
 * then rename it onto the real one. syncFolders matches the file to a SparseArray of apps keyed by
 * folder id: it first adds and removes one key at a time, and if the counts still differ it
 * rebuilds the list from the keys. Sorted reads order folders by uid, but return file order when
 * two folders share a uid.
 */
package com.galtenor.kxqp.ui.minify.util;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.minify.model.FolderInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class FolderInfoManager {

    /**
     * Created on first use by getInstance. The class keeps no other per-instance state, so every
     * method works from the file alone.
     */
    private static FolderInfoManager instance;
    /**
     * Shared by reads and writes. Writes go through a sibling "FolderInfo_temp.xml" and are
     * renamed to this name at the end.
     */
    private static String fileName = "FolderInfo.xml";

    /**
     * Double-checked locking, so all callers get the same manager.
     */
    public static FolderInfoManager getInstance() {
        if (instance == null) {
            synchronized (FolderInfoManager.class) {
                if (instance == null) {
                    instance = new FolderInfoManager();
                }
            }
        }
        return instance;
    }

    /**
     * 排序一个模式的目录列表
     */
    public List<FolderInfo> loadSortedFolders(Context context) {
        // Starts in the order the records appear in the file.
        List<FolderInfo> folderList = readFolders(context);
        FolderComparator comp = new FolderComparator(context);
        // The comparator sets a flag whenever it compares two folders with equal uids. In that
        // case the file is read again and returned in file order. With fewer than two folders the
        // sort makes no comparisons, so the flag never sets.
        Collections.sort(folderList, comp);
        //排序时发现重复的uid，这里重新读一次文件
        return comp.hasDuplicate() ? readFolders(context) : folderList;
    }

    /**
     * 调和现有的目录数量和app所在目录ID数量是否一致   如果不一致则更新文件
     * 以app所在目录的id为标准，删除没有app的文件夹，加入有app的id对应的文件夹
     */
    private List<FolderInfo> reconcileFolders(Context context, ArrayList<FolderInfo> folderInfos, SparseArray<List<GaltenorAppInfo>> appInfos) {
        // If either argument is null, the input list is returned as is and nothing is written.
        List<FolderInfo> results = folderInfos;
        if (folderInfos != null && appInfos != null) {
            for (int i = 0; i < appInfos.size(); i++) {
                int key = appInfos.keyAt(i);
                boolean isContains = false;
                // Scans the whole list without breaking, so the flag is true if any folder has
                // this uid.
                for (FolderInfo cell : folderInfos) {
                    if (cell.getUid() == key) {
                        isContains = true;
                    }
                }
                if (!isContains) {
                    // addFolder appends the folder with position equal to the current count. It
                    // writes nothing if the file does not exist yet.
                    addFolder(context, key);
                } else {
                    List<GaltenorAppInfo> cellList = appInfos.get(key);
                    // A key that is present but has an empty app list is removed. Keys that have
                    // apps are left alone, and folders whose uid is not a key at all are not
                    // touched here.
                    if (cellList.size() == 0) {
                        removeFolder(context, key);
                    }
                }
            }
            // Read again after the writes, so the result reflects the file rather than the stale
            // input list.
            results = loadSortedFolders(context);
        }

        return results;
    }

    /**
     * 检查数据的正确性
     * 计算应有的目录数量和现有的目录数量是否一致
     *
     * @param folderInfos 目录列表
     * @param appInfos    目录的app列表
     */
    public List<FolderInfo> syncFolders(Context context, ArrayList<FolderInfo> folderInfos, SparseArray<List<GaltenorAppInfo>> appInfos) {
        Log.d("OperateFolderInfoUtil", "folderInfo data error...");
        List<FolderInfo> folders = reconcileFolders(context, folderInfos, appInfos);
        // Example: the file holds uids {0, 5} and the keys are {0, 2}. Reconcile adds 2, giving
        // three folders against two keys, so the list is rebuilt. This path also builds the list
        // on first run, when addFolder could not write because no file existed.
        if (folders.size() != appInfos.size()) {
            folders = new ArrayList<>();
            for (int i = 0; i < appInfos.size(); i++) {
                int key = appInfos.keyAt(i);
                // Key k becomes FolderInfo(k, folder name for k + 1, k). For keys {0, 2} the
                // positions are 0 and 2, not 0 and 1.
                folders.add(new FolderInfo(key, FolderNames.getFolderName(context, key + 1), key));
            }
            // writeFolders replaces the file with the rebuilt list.
            if (folders.size() > 0) {
                writeFolders(context, folders);
            } else {
                // With no keys there is nothing to store, so the file is deleted. The read after
                // that finds no file and returns an empty list.
                File file = new File(getFolderDir(context), fileName);
                if (file.exists()) {
                    file.delete();
                    folders = readFolders(context);
                }
            }
        }
        return folders;
    }

    /**
     * Sets positions to 0..n-1 in file order. If the list is empty, saveFolders writes nothing.
     */
    public void renumberFolders(Context context) {
        try {
            List<FolderInfo> folderInfos = readFolders(context);
            for (int i = 0; i < folderInfos.size(); i++) {
                FolderInfo folderInfo = folderInfos.get(i);
                folderInfo.setPosition(i);
            }
            saveFolders(context, folderInfos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<FolderInfo> readFolders(Context context) {
        // Joins the strings directly, which works only because getFolderDir ends with a slash.
        File file = new File(getFolderDir(context) + fileName);
        List<FolderInfo> folders = new ArrayList<>();
        // A missing file yields an empty, modifiable list.
        if (!file.exists()) {
            return folders;
        }
        InputStream inputStreamFinally = null;
        try {
            FileInputStream inputStream = new FileInputStream(file);
            inputStreamFinally = inputStream;
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();
            FolderInfo myFolder = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // The root "folders" start tag creates the object, and the first
                        // FolderInfo tag reuses it. After each FolderInfo end tag the object is
                        // reset, so the next start tag creates a fresh one.
                        if (myFolder == null) {
                            myFolder = new FolderInfo();
                        }
                        if ("FolderInfo".equals(parser.getName())) {
                            // Reads attribute index 0, which the writers fill with uid, the only
                            // attribute they write.
                            myFolder.setUid(Integer.valueOf(parser.getAttributeValue(0)));
                        }
                        if ("name".equals(parser.getName())) {
                            // nextText leaves the parser on the closing tag of name, so the next()
                            // at the bottom of the loop moves past it.
                            myFolder.setName(parser.nextText());
                        }
                        if ("position".equals(parser.getName())) {
                            myFolder.setPosition(Integer.valueOf(parser.nextText()));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A record is added only when its FolderInfo element closes. The name and
                        // position end tags are already consumed by nextText.
                        if ("FolderInfo".equals(parser.getName())) {
                            folders.add(myFolder);
                            myFolder = null;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStreamFinally != null) {
                try {
                    inputStreamFinally.close();
                } catch (Exception e) {
                }
            }
        }
        return folders;
    }

    private boolean containsId(List<FolderInfo> folders, int id) {
        // Null or empty lists never contain an id.
        if (folders != null && folders.size() != 0) {
            for (FolderInfo folderInfo : folders) {
                if (folderInfo.getUid() == id) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * 添加一个目录
     */
    public void addFolder(Context context, int id) {
        File file = new File(getFolderDir(context) + fileName);
        // Does nothing while the file is absent. Creating the file is left to the write paths.
        if (!file.exists()) {
            return;
        }
        try {
            List<FolderInfo> folders = readFolders(context);
            // The position is the current count, so the new folder goes last. The name uses id +
            // 1, as in syncFolders.
            FolderInfo folderInfo = new FolderInfo(id, FolderNames.getFolderName(context, id + 1), folders.size());
            // An id that already exists leaves the file unchanged.
            if (containsId(folders, id)) {
                return;
            }
            folders.add(folderInfo);
            writeFolders(context, folders);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 移除一个目录
     */
    public void removeFolder(Context context, int id) {
        List<FolderInfo> folders;
        try {
            folders = readFolders(context);
        } catch (Exception e) {
            folders = null;
            e.printStackTrace();
        }
        try {
            //记录需要删除目录句柄
            FolderInfo folderInfo = null;
            // Keeps the last folder with a matching uid. If none matches, remove(null) removes
            // nothing, but the unchanged list is still written back.
            for (FolderInfo cell : folders) {
                if (cell.getUid() == id) {
                    folderInfo = cell;
                }
            }
            folders.remove(folderInfo);
            writeFolders(context, folders);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新一个目录
     */
    public void updateFolder(Context context, FolderInfo folderInfo) throws Exception {
        // Checks the directory, not the file. A missing file reads as an empty list, so the later
        // lookup fails and the method returns.
        File folder = new File(getFolderDir(context));
        if (!folder.exists()) {
            return;
        }
        if (folderInfo == null) {
            return;
        }
        List<FolderInfo> folders = readFolders(context);
        FolderInfo info = null;
        for (FolderInfo cell : folders) {
            if (cell.getUid() == folderInfo.getUid()) {
                info = cell;
            }
        }
        if (info == null) {
            return;
        }
        // Changes the element inside the list just read, so writing that list saves the change. If
        // several folders share the uid, only the last one is updated.
        info.update(folderInfo);
        writeFolders(context, folders);
    }

    /**
     * 保存目录数据
     */
    public void saveFolders(Context context, List<FolderInfo> folders) {
        // Null or empty lists are ignored, so this method cannot clear the file.
        if (folders == null || folders.size() == 0) {
            return;
        }
        File file = new File(getFolderDir(context), fileName);
        File tempFile = new File(getFolderDir(context), "FolderInfo_temp.xml");
        FileOutputStream fileout = null;
        try {
            // mkdirs creates the data folder on the first write. A temp file left from an earlier
            // attempt is deleted first.
            if (!tempFile.exists()) {
                tempFile.getParentFile().mkdirs();
            } else {
                tempFile.delete();
            }
            tempFile.createNewFile();
            fileout = new FileOutputStream(tempFile);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fileout, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "folders");
            for (FolderInfo folderInfo : folders) {
                serializer.startTag(null, "FolderInfo");
                serializer.attribute(null, "uid", "" + folderInfo.getUid());
                serializer.startTag(null, "name");
                serializer.text(folderInfo.getName());
                serializer.endTag(null, "name");
                serializer.startTag(null, "position");
                serializer.text("" + folderInfo.getPosition());
                serializer.endTag(null, "position");
                serializer.endTag(null, "FolderInfo");
            }
            serializer.endTag(null, "folders");
            serializer.endDocument();
            fileout.flush();
            fileout.close();
            // Unlike writeFolders, this method is not synchronized, catches every exception, and
            // renames without deleting the target first.
            tempFile.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileout != null) {
                try {
                    fileout.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 保存目录数据
     */
    public synchronized void writeFolders(Context context, List<FolderInfo> folders) {
        // Synchronized on the singleton, so two writeFolders calls cannot interleave on the shared
        // temp file. An empty list writes a document with an empty folders element.
        File file = new File(getFolderDir(context), fileName);
        File tempFile = new File(getFolderDir(context), "FolderInfo_temp.xml");
        if (!tempFile.exists()) {
            tempFile.getParentFile().mkdirs();
        } else {
            tempFile.delete();
        }
        FileOutputStream fileout = null;
        try {
            tempFile.createNewFile();
            fileout = new FileOutputStream(tempFile);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fileout, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "folders");
            for (FolderInfo folderInfo : folders) {
                serializer.startTag(null, "FolderInfo");
                serializer.attribute(null, "uid", "" + folderInfo.getUid());
                serializer.startTag(null, "name");
                serializer.text(folderInfo.getName());
                serializer.endTag(null, "name");
                serializer.startTag(null, "position");
                serializer.text("" + folderInfo.getPosition());
                serializer.endTag(null, "position");
                serializer.endTag(null, "FolderInfo");
            }
            serializer.endTag(null, "folders");
            serializer.endDocument();
            fileout.flush();
            fileout.close();
            // Removes the old file so the rename has a free target.
            if (file.exists()) {
                file.delete();
            }
            tempFile.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Already closed on success. A second close of a FileOutputStream does nothing.
            if (fileout != null) {
                try {
                    fileout.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public boolean hasFolderFile(Context context) {
        // Same path that readFolders and the writers use.
        return new File(getFolderDir(context), fileName).exists();
    }

    public String getFolderDir(Context context) {
        context.getPackageName();
        // The trailing slash lets readFolders and addFolder append the file name by plain string
        // concatenation.
        return context.getApplicationInfo().dataDir + "/.dygameres.apps/";
    }

    /**
     * A raw Comparator that casts each argument to FolderInfo. A new instance is made for each
     * sort, so the duplicate flag starts false every time.
     */
    public class FolderComparator implements Comparator {

        Context context;
        /**
         * Once set, the flag stays true for the rest of this comparator's sort.
         */
        private boolean duplicateFound = false;

        FolderComparator(Context context) {
            this.context = context;
        }

        public int compareFolders(FolderInfo a, FolderInfo b) {
            if (a.getUid() == b.getUid()) {
                duplicateFound = true;
                Log.v("lyl", "compare fail....");
            }
            // Ascending by uid. For example, uid 3 against uid 5 gives -2, so 3 sorts first.
            return a.getUid() - b.getUid();
        }

        public boolean hasDuplicate() {
            return duplicateFound;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareFolders((FolderInfo) o1, (FolderInfo) o2);
        }

    }
}
