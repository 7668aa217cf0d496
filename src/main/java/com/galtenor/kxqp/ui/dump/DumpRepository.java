/*
 * Writes a text snapshot of two app-private directories to a timestamped file on external storage.
 * dumpToFile lists the plugin directory as a shallow tree through appendTree. It then describes
 * the config directory through describeFiles, which reads the text of app_list files with
 * readFileText. One instance holds the context and is shared by every caller.
 */
package com.galtenor.kxqp.ui.dump;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DumpRepository {
    private static DumpRepository instance;

    private Context context;

    /**
     * Synchronized so that concurrent first calls create only one instance. The application
     * context is kept when available, and the given context is kept otherwise.
     */
    public synchronized static DumpRepository getInstance(Context context) {
        if (instance == null) {
            Context acContext = context.getApplicationContext();
            Context ctx = acContext != null ? acContext : context;
            instance = new DumpRepository(ctx);
        }
        return instance;
    }

    private DumpRepository(Context context) {
        this.context = context;
    }

    /**
     * Recursively walks parent, where level is the depth below the dump root and starts at 0.
     * Missing files are skipped, and directories whose listFiles returns null add nothing below
     * themselves.
     */
    public void appendTree(StringBuilder sb, File parent, int level) {
        if (!parent.exists()) {
            return;
        }

        // Only the root and the first two levels below it are written; deeper entries are still walked.
        if (level == 0) {
            sb.append(parent.getName() + '\n');
        } else if (level <= 2) {
            StringBuilder spaceStr = new StringBuilder();
            for (int i = 0; i < level; i++) {
                spaceStr.append(" ");
            }
            // Example: a child two levels down named foo is written as two spaces, then ├foo - 2.
            sb.append(spaceStr.toString() + "├" + parent.getName() + " - " + level + '\n');
        }

        if (parent.isDirectory()) {
            File[] list = parent.listFiles();
            if (list != null) {
                for (File it : list) {
                    appendTree(sb, it, level + 1);
                }
            }
        }
    }

    public String dumpToFile() {
        // The timestamp has one-second resolution, so two dumps in the same second share a file
        // name and the later one overwrites the earlier.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String dumpLogSuffix = sdf.format(new Date());

        String dir1 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DualaidDump";
        File dirDump = new File(dir1);
        if (!dirDump.exists()) {
            dirDump.mkdirs();
        }

        String dirPath = dir1 + "/dump_" + dumpLogSuffix;
        File dumpLog = new File(dirPath);
        if (!dumpLog.exists()) {
            try {
                dumpLog.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("DumpDataRepository", "DumpDataRepository/dumpAppData:" + e.toString());
            }
        }

        BufferedWriter writer = null;
        try {
            // FileOutputStream truncates an existing file, so each dump starts empty.
            FileOutputStream stream = new FileOutputStream(dumpLog);
            writer = new BufferedWriter(new OutputStreamWriter(stream));
            String dexOptDir = context.getApplicationInfo().dataDir + "/.dygameres.apps/game_res/3rd/config/";
            String apkPluginDir = context.getApplicationInfo().dataDir + "/gameplugins/";
            {
                File dirPluginDir = new File(apkPluginDir);
                if (dirPluginDir.exists()) {
                    StringBuilder levels = new StringBuilder();
                    appendTree(levels, dirPluginDir, 0);
                    writer.write(levels.append('\n').toString());
                }
            }

            {
                File dirConfig = new File(dexOptDir);
                if (dirConfig.exists()) {
                    writer.write(describeFiles(dirConfig));
                }
            }

            writer.flush();
            // If a write throws, the finally block below closes the stream instead.
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("DumpDataRepository", "DumpDataRepository/dumpAppData:" + e.toString());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The path is returned even when writing failed, so the caller may show the path of an
        // empty or missing file.
        return dirPath;
    }

    /**
     * Lists direct children only. For each child it writes the name on its own line, then the
     * content of the child if its name contains app_list, then a blank line.
     */
    private String describeFiles(File file) {
        StringBuilder sb = new StringBuilder();
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File child : listFiles) {
                if (child == null) {
                    continue;
                }
                sb.append(child.getName() + '\n');
                boolean isApkList = child.getName().contains("app_list");
                if (isApkList) {
                    sb.append(readFileText(child) + '\n');
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Reads the whole file as UTF-8 and joins the lines with no separator, so line breaks are
     * lost. On an error it returns whatever was read so far, or an empty string.
     */
    private String readFileText(File file) {
        String result = "";
        InputStreamReader inputReader = null;
        try {
            inputReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                result += line;
            }
            inputReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DumpDataRepository", "DumpDataRepository/getXmlString:" + e.toString());
        } finally {
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }
}
