/*
 * Rebuilds the catalogue schema. It reads the file names of the old list rows marked favourite,
 * drops the list and categories tables, and creates new categories and meditations tables. It
 * fills those tables from a pipe-delimited asset, then marks favourites again by mapping each old
 * file name to its new one through the asset's old and new file columns. The favourites have to be
 * read before the drops, because the list table no longer exists afterwards.
 */
package bd.quantum.meditation.db.scripts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class MigrationScript_MAR25_21 implements IMigrationScript {

    private static final String TAG = MigrationScript_MAR25_21.class.getSimpleName();

    @Override
    public void run(Context context, SQLiteDatabase db) {
        // Holds bare file names, not full links, so they can be matched against the asset's
        // old-file column.
        List<String> meditations;
        {
            meditations = new ArrayList<>();
            Cursor cursor = db.rawQuery("select link from list where fav = 1", null);

            if (cursor.moveToFirst()) {
                do {
                    try {
                        // The stored link is parsed so only its path is used; for a path
                        // "/audio/med.mp3", getName yields "med.mp3". getPath does not
                        // percent-decode, so encoded characters stay encoded.
                        URL url = new URL(cursor.getString(0));
                        String filename = FilenameUtils.getName(url.getPath());
                        meditations.add(filename);
                    } catch (MalformedURLException e) {
                        // A malformed link is skipped and the remaining favourites are still
                        // collected.
                        e.printStackTrace();
                    }


                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // From here on the old favourites exist only in the list built above.
        db.execSQL("drop table list");
        db.execSQL("drop table categories");
        db.execSQL("create table categories(_id integer primary key autoincrement," +
                "uid text, name text, serial integer default 0, img text)");

        db.execSQL("create table meditations(_id integer primary key autoincrement," +
                "cuid text, name text, file_name text, last_played integer, fav integer, local_file text)");


        // Maps old file names to new ones. Rows with an empty old-file column add no entry.
        Map<String, String> meditationUrlToFilename = new HashMap<>();
        {
            String lastCategoryUid = null;
            // Rows are expected to be grouped by category uid, because a category is inserted
            // whenever the uid differs from the previous row's uid.
            String[][] latestData = readLatestData(context);
            int categorySerial = 1;
            for (String[] item : latestData) {
                String categoryUid = item[0];
                String categoryName = item[1];
                String altMeditationName = item[2];
                String oldFile = item[3];
                String newFile = item[4];
                String categoryImg = item[5];

                if (!TextUtils.isEmpty(oldFile))
                    meditationUrlToFilename.put(oldFile, newFile);


                // With uids A, A, B, this inserts category A with serial 1 and B with serial 2,
                // plus three meditations. If A appears again after B, a second A category row is
                // inserted.
                if (!categoryUid.equals(lastCategoryUid)) {
                    // new category added
                    ContentValues contentValuesCategory = new ContentValues();
                    contentValuesCategory.put("uid", categoryUid);
                    contentValuesCategory.put("name", categoryName);
                    contentValuesCategory.put("img", categoryImg);
                    contentValuesCategory.put("serial", categorySerial++);

                    db.insert("categories", null, contentValuesCategory);
                }

                // An empty alternative title falls back to the category name, so a category
                // holding a single meditation can reuse its name.
                String finalMeditationTitle = TextUtils.isEmpty(altMeditationName) ? categoryName : altMeditationName;

                ContentValues contentValuesMeditation = new ContentValues();
                contentValuesMeditation.put("cuid", categoryUid);
                contentValuesMeditation.put("name", finalMeditationTitle);
                contentValuesMeditation.put("file_name", newFile);

                db.insert("meditations", null, contentValuesMeditation);
                lastCategoryUid = categoryUid;
            }
        }

        // Each favourite is looked up by its old name, and the row whose file_name equals the
        // mapped new name gets fav = 1.
        for (String meditation : meditations) {
            String mdFile = meditationUrlToFilename.get(meditation);

            db.execSQL("update meditations set fav = 1 where file_name = ?", new String[]{
                    mdFile
            });
        }
    }


    /**
     * Returns a fixed 69-by-6 table. Any exception, such as a missing asset or a short row, makes
     * the method return null.
     */
    private String[][] readLatestData(Context context) {
        /*
         * Column order of each row:
         * cat_uid, cat_name, titleAlt, file_old, file_new, cat_img
         */
        try {
            final String cvsSplitBy = "|";
            // Rows past the first 69 lines are read but not stored. If the file has fewer lines,
            // the trailing rows keep null cells.
            String[][] latestContent = new String[69][6];

            InputStream inputStream;
            String[] rowData;

            inputStream = context.getAssets().open("db/update_v9_pipe_delimited.csv");
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int count = 0;
            String line;

            while ((line = br.readLine()) != null) {
                Log.e(TAG, String.format(Locale.US, "Reading Line %s", line));
                // split takes a regex, so the pipe is escaped. An unescaped "|" would match the
                // empty string and split between every character. The limit -1 keeps trailing
                // empty fields.
                rowData = line.split("\\" + cvsSplitBy, -1);
                if (count < 69) {
                    for (int column = 0; column < 6; column++) {
                        // Each stored line needs six fields; a shorter line makes the whole read
                        // return null.
                        latestContent[count][column] = rowData[column];
                    }
                }
                // The counter advances on every line, including ignored ones, so the cap is
                // checked against the line position.
                count++;
            }
            br.close();

            return latestContent;

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }
}
