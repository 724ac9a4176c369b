/*
 * Keeps grid projects and their cell values in a local SQLite database with two tables: projeler
 * holds each project's name, step and row counts and an active step/row position, and datalar
 * holds one integer per (project, step, row) cell. Each public method opens its own connection,
 * does one read or write, and closes it before returning, so callers need no setup beyond
 * constructing the helper. Deleting a project removes its cells too. A schema version change drops
 * both tables and recreates them with a seeded sample project.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralvabex.murat.CellValue;

import java.util.ArrayList;
import java.util.Collections;

public class ProjectDatabase extends SQLiteOpenHelper {

    public ProjectDatabase(Context context){
        // The version number drives onUpgrade: opening a database stored under a lower version
        // drops every table and its data, then reruns onCreate.
        super(context,"projelerim.db",null,9);

    }

    // Veri girişi
    public void insertStep(String projeId, int adim, int sira, int deger){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("ProjeId",projeId);
        values.put("Adim",adim);
        values.put("Sira",sira);
        values.put("Deger",deger);

        // insert returns the new row id or -1 on failure; the result is only logged, so callers
        // never learn of a failed insert. The table has no uniqueness rule on ProjeId, Adim and
        // Sira, so inserting the same cell twice stores two rows.
        long id = db.insert("datalar",null,values);

        if (id > -1) {
            Log.i("DatabaseHelper", "Proje başarıyla kaydedildi");
        } else {
            Log.i("DatabaseHelper", "Proje kaydedilemedi");
        }
        db.close();
    }

    // Proje girişi
    public void insertProject(String projeAdi, int adimSayisi, int siraSayisi, int aktifAdim, int aktifSira){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Proje_adi",projeAdi);
        values.put("Adim_Sayisi",adimSayisi);
        values.put("Sira_Sayisi",siraSayisi);
        values.put("Aktif_Adim",aktifAdim);
        values.put("Aktif_Sira",aktifSira);

        long id = db.insert("projeler",null,values);

        if (id > -1) {
            Log.i("DatabaseHelper", "Proje başarıyla kaydedildi");
        } else {
            Log.i("DatabaseHelper", "Proje kaydedilemedi");
        }
        db.close();
    }

    // Proje adımlarını silme
    public void deleteSteps(String projeId){
        SQLiteDatabase db = this.getWritableDatabase();

        // Removes every cell row of the project; a project with no cells simply deletes nothing.
        db.delete("datalar","ProjeId=?",new String[]{String.valueOf(projeId)});

        db.close();

    }

    // Projeyi silme
    public void deleteProject(String projeId){

        /*
          Programdaki ilk proje silinemez
         */

        if(Integer.parseInt(projeId) != 1) {
            // Integer.parseInt runs before any database work, so a non-numeric id throws
            // NumberFormatException. Id 1 is the sample row seeded by onCreate.
            SQLiteDatabase db = this.getWritableDatabase();

            db.delete("projeler", "Proje_id=?", new String[]{String.valueOf(projeId)});

            // The project row is deleted first, then its cell rows through deleteSteps, which
            // opens and closes its own connection.
            deleteSteps(projeId);
            db.close();
        }
    }

    // Proje adımlarını alma
    public ArrayList<CellValue> getSteps(String projeId){

        ArrayList<CellValue> steps= new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        // There is no ORDER BY, so rows arrive in no guaranteed order; callers should place cells
        // by their Adim and Sira values rather than by list position.
        Cursor cursor = db.rawQuery("Select * from datalar where ProjeId = ?",new String[]{String.valueOf(projeId)});

        while (cursor.moveToNext()){
            CellValue model= new CellValue(
                    cursor.getInt(cursor.getColumnIndex("DataId")),
                    cursor.getString(cursor.getColumnIndex("ProjeId")),
                    cursor.getInt(cursor.getColumnIndex("Adim")),
                    cursor.getInt(cursor.getColumnIndex("Sira")),
                    cursor.getInt(cursor.getColumnIndex("Deger"))
            );
            steps.add(model);

        }

        cursor.close();
        db.close();

        return steps;
    }

    // Proje Bulma
    public ProjectRecord findProject(String projeId){

        ProjectRecord proje = null;
        SQLiteDatabase db = this.getWritableDatabase();

        // Proje bilgilerini DB den çağırıyoruz
        String selectQuery = "Select * from projeler where Proje_id = ?";

        Cursor c = db.rawQuery(selectQuery,new String[]{String.valueOf(projeId)});

        // Proje_id is the primary key, so at most one row matches and moveToLast just positions on
        // it; with no match the method returns null.
        if(c.getCount() >0 ){
            c.moveToLast();
            proje = new ProjectRecord(

                    c.getString(c.getColumnIndex("Proje_id")),
                    c.getString(c.getColumnIndex("Proje_adi")),
                    c.getInt(c.getColumnIndex("Adim_Sayisi")),
                    c.getInt(c.getColumnIndex("Sira_Sayisi")),
                    c.getInt(c.getColumnIndex("Aktif_Adim")),
                    c.getInt(c.getColumnIndex("Aktif_Sira"))
            );

        }

        db.close();
        c.close();
        return proje;
    }

    // Tüm projeleri alma
    public ArrayList<ProjectRecord> getAllProjects(){

        ArrayList<ProjectRecord> projectList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // The null arguments mean no filter, grouping, having or ordering, so every project row is
        // read.
        Cursor c = db.query(
                "projeler",
                new String[]{
                        "Proje_id",
                        "Proje_adi",
                        "Adim_Sayisi",
                        "Sira_Sayisi",
                        "Aktif_Adim",
                        "Aktif_Sira"
                },
                null,
                null,
                null,
                null,
                null
        );

        while(c.moveToNext()){
            ProjectRecord proje = new ProjectRecord(

                    c.getString(c.getColumnIndex("Proje_id")),
                    c.getString(c.getColumnIndex("Proje_adi")),
                    c.getInt(c.getColumnIndex("Adim_Sayisi")),
                    c.getInt(c.getColumnIndex("Sira_Sayisi")),
                    c.getInt(c.getColumnIndex("Aktif_Adim")),
                    c.getInt(c.getColumnIndex("Aktif_Sira"))
            );
            projectList.add(proje);
        }

        c.close();
        db.close();

        // A plain scan of this table follows Proje_id order, so reversing it puts the newest
        // project first, e.g. ids 1, 2, 3 become 3, 2, 1.
        Collections.reverse(projectList);


        return projectList;
    }

    // Projede veri güncelleme
    public void updateStep (String projeId,int adim,int sira,int deger){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Deger",deger);

        // update returns the count of changed rows, so 0 means the cell was never inserted;
        // nothing is inserted in that case. A duplicated cell would have all its rows changed.
        long id = db.update(
                "datalar",
                values,
                "Adim =? AND Sira =? AND ProjeId =? ",
                new String[] {
                        String.valueOf(adim),
                        String.valueOf(sira),
                        String.valueOf(projeId)
                });

        if (id > 0) {
            Log.i("DatabaseHelper", "Data başarıyla Güncellendi");
        } else {
            Log.i("DatabaseHelper", "Data güncellenemedi");
        }
        db.close();

    }

    // Projeyi güncelleme
    public void updateProject (ProjectRecord proje){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Only the active position is written; the record's name and counts are not saved by this
        // method.
        values.put("Aktif_Adim",proje.cursorX);
        values.put("Aktif_Sira",proje.cursorY);

        long id = db.update(
                "projeler",
                values,
                "Proje_id =? ",
                new String[] {
                        String.valueOf(proje.id),
                });

        if (id > 0) {
            Log.i("DatabaseHelper", "Proje başarıyla Güncellendi");
        } else {
            Log.i("DatabaseHelper", "Proje güncellenemedi");
        }
        db.close();

    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        // AUTOINCREMENT keeps deleted ids from being reused, so the seeded project's id 1 is never
        // handed to another project.
        db.execSQL("CREATE TABLE projeler (" +
                "Proje_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Proje_adi TEXT, " +
                "Adim_Sayisi INTEGER, " +
                "Sira_Sayisi INTEGER, " +
                "Aktif_Adim INTEGER, " +
                "Aktif_Sira INTEGER " +
                ")");

        db.execSQL("CREATE TABLE datalar (" +
                "DataId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "ProjeId INTEGER, " +
                "Adim INTEGER, " +
                "Sira INTEGER, " +
                "Deger INTEGER " +
                ")");

        // On a fresh table this row gets Proje_id 1. Its Aktif_Adim and Aktif_Sira stay NULL,
        // which Cursor.getInt reads back as 0 in findProject and getAllProjects.
        db.execSQL("INSERT INTO projeler (Proje_adi, Adim_Sayisi , Sira_Sayisi ) VALUES  ('Sample Project', 10, 10 )");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No data is migrated: every project and cell is lost, and only the sample project returns
        // after onCreate.
        db.execSQL("DROP TABLE IF EXISTS "+"projeler");
        db.execSQL("DROP TABLE IF EXISTS "+"datalar");

        onCreate(db);
    }

}
