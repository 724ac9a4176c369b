package app.ui;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvabex.murat.MainActivity;
import com.ralvabex.murat.Surface3DFragment;
import com.ralvabex.murat.TerminalFragment;

import java.util.ArrayList;

/**
 * Lists stored projects, fills the name, width and height fields from a tapped row, and saves,
 * deletes or opens the selected project.
 */
public class ProjectFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String param1;//activity parametresi alınır
    private String param2;//activity parametresi alınır
    private String mode;
    private String device;

    View rootView;

    /**
     * Empty means no row has been tapped since the last delete; the delete button checks for this
     * value.
     */
    String selectedProjectId = "";
    ArrayList<ProjectRecord> projects = new ArrayList<>();
    /**
     * Set to the first project on every load, so Edit can open a project before any row is tapped.
     */
    ProjectRecord selectedProject;

    EditText nameInput;
    EditText widthInput;
    EditText heightInput;
    Button deleteButton;
    Button editButton;
    Button saveButton;

    RecyclerView projectList;


    private void bindViews()
    {
        nameInput = rootView.findViewById(IdRes.projectName);
        widthInput = rootView.findViewById(IdRes.projectWidth);
        heightInput = rootView.findViewById(IdRes.projectHeight);

        deleteButton = rootView.findViewById(IdRes.deleteButton);
        deleteButton.setOnClickListener(view -> btn_Delete_Click(rootView));

        editButton = rootView.findViewById(IdRes.editButton);
        editButton.setOnClickListener(view -> btn_Edit_Click(rootView));

        saveButton = rootView.findViewById(IdRes.saveButton);
        saveButton.setOnClickListener(view -> btn_Save_Click(rootView));

        projectList = rootView.findViewById(IdRes.projectList);
    }

    /**
     * Throws if the database returns no projects, because index 0 is read before the adapter is
     * attached; the callers swallow that exception.
     */
    void loadProjects()
    {
        //gridview den itemleri al
        projects = new ProjectDatabase(getActivity().getApplicationContext()).getAllProjects();
        // Each reload resets the selection to the first project and also overwrites the saved
        // default project.
        selectedProject = projects.get(0);

        //ilk projenin id bilgisini varsayılan proje olarak kaydet
        MainActivity.putStringPref("varsayilanProje", projects.get(0).id, getActivity());

        //gridview itemleri dizin adaptera aktar
        GridAdapter customAdapter = new GridAdapter(getActivity().getApplicationContext(), projects);

        //layout manager yarat
        LinearLayoutManager glm = new LinearLayoutManager(getActivity().getApplicationContext());

        //gridview xml de ataması yap
        projectList.setLayoutManager(glm);
        // Fixed size is allowed here because the list is given a new adapter on every reload
        // instead of being changed in place.
        projectList.setHasFixedSize(true);
        //adaptörü bağla
        projectList.setAdapter(customAdapter);
        //item click listener bağla
        customAdapter.setOnItemClickListener(itemClickListener);
    }

    /**
     * The row view's tag must be its ViewHolder; any failure in the cast or lookup is ignored, so
     * the earlier selection stays.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        /* Item seçilme olayı */
        @Override
        public void onClick(View v)
        {
            try
            {
                //item position al
                int position = ((RecyclerView.ViewHolder)v.getTag()).getAdapterPosition();
                //itemin göreli olduğu ProjectRecord objesini bul
                ProjectRecord clickedProject = projects.get(position);
                //bulunan item göreli olduğu, bulunan objeyi seçilmiş projeye kaydet
                selectedProject = clickedProject;
                //bulunan objenin proje idsini varsayılan proje olarak kaydet
                MainActivity.putStringPref("varsayilanProje", clickedProject.id, getActivity());
                //proje isim alanına seçilmiş projenin adını yaz
                nameInput.setText(clickedProject.name);
                //proje genişlik alanına seçilmiş projenin genişliğini yaz
                widthInput.setText(String.valueOf(clickedProject.columns));
                //proje yükseklik alanına seçilmiş projenin yüksekliğini yaz
                heightInput.setText(String.valueOf(clickedProject.rows));
                //bulunan objenin idsini seçilmiş proje id si olarak kaydet
                selectedProjectId = clickedProject.id;
            }
            catch (Exception e)
            {}
        }
    };

    /**
     * Blank or non-numeric width or height throws before the fields are cleared, so the typed
     * values stay, the size warning shows and nothing is saved.
     */
    public void btn_Save_Click(View view){//yeni proje ekle butonu
        try
        {
            //proje veritabanı sınıfından nesne yarat
            ProjectDatabase db = new ProjectDatabase(getActivity().getApplicationContext());
            //proje ismi al
            String name = nameInput.getText().toString().trim();
            //proje genişliği al
            int width = Integer.valueOf(String.valueOf(widthInput.getText()));
            //proje yüksekliği al
            int height = Integer.valueOf(String.valueOf(heightInput.getText()));

            // Both sides must be in 1 to 250 inclusive; for example 250 x 1 is saved and 251 x 10
            // only shows the warning.
            if(width <= 250 && height <= 250 && width >=1 && height >=1){
                //proje oluştur
                db.insertProject(name,width,height,0,0);
            }else{
                Toast.makeText(getActivity().getApplicationContext() , getString(StringRes.projsweexcpt), Toast.LENGTH_SHORT).show();
            }


            //db sınıfını kapat
            db.close();

            // The fields are cleared and the list reloaded even when the size check failed.
            nameInput.setText("");
            widthInput.setText("");
            heightInput.setText("");
            //projeleri yeniden yükle
            loadProjects();
        }
        catch (NumberFormatException e)
        {
            Toast.makeText(getActivity().getApplicationContext() , getString(StringRes.projsweexcpt), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {}
    }

    /**
     * Opens the selected project in the 3D view or the terminal view, depending on the mode passed
     * in the arguments.
     */
    public void btn_Edit_Click(View view){//proje aç butonu
        try
        {
            // The helper is only closed here; no query runs on it in this method.
            SQLiteOpenHelper db = new ProjectDatabase(getActivity().getApplicationContext());
            if (selectedProject != null)
            {

                Bundle bundle = new Bundle();//fragmentlar arası veri taşımak için kullanılır
                bundle.putString("projeId", selectedProject.id); //veriye etiket at ve at
                if (device != null) { bundle.putString("device", device); }//cihaz bilgisi aktar

                Fragment fragment;//atanacak frgment(3d veya direk mod) burda belirlenir
                String tag;
                // Any mode other than "3dgraphics", including null, opens the terminal view.
                if("3dgraphics".equals(mode)){//eğer modu 3d ise
                    fragment = new Surface3DFragment();//nesneyi oluştur
                    tag = "3dgraphics";
                }else{
                    fragment = new TerminalFragment();//nesneyi oluştur
                    tag = "terminal";
                }
                fragment.setArguments(bundle);//fragment arası veriyi bundle ile ekle
                // The transaction is added to the back stack, so Back returns to this list.
                getParentFragmentManager().beginTransaction().replace(IdRes.fragContainerView, fragment, tag)//fragment konteynınırına yukarda belirlediğimiz fragmentı yerleştir
                        .addToBackStack(null)//geri dönmek için backstack aktar
                        .commit();//işlemleri uygula


            }else{
                Toast.makeText(getActivity().getApplicationContext() , getString(StringRes.projselectexcpt), Toast.LENGTH_SHORT).show();
            }
            db.close();
        }
        catch (Exception e)
        {}
    }

    public void btn_Delete_Click(View view){
        //proje sil butonu
        try
        {
            // Project id "1" can never be deleted from this screen; it gets its own message
            // instead.
            if (!selectedProjectId.equals("") && !selectedProjectId.equals("1"))
            {
                //db yarat
                ProjectDatabase db = new ProjectDatabase(getActivity().getApplicationContext());
                //seçili proje idsi yardımıyla projeyi sil
                db.deleteProject(selectedProjectId);
                //db yi kapat
                db.close();
                //kullanıcı uyar
                Toast.makeText(getActivity().getApplicationContext(), getString(StringRes.projectdeleteexcpt), Toast.LENGTH_SHORT).show();
                // Cleared so a second press shows the no-selection message rather than deleting
                // again.
                selectedProjectId = "";
                //arayüzdekileri temizle
                nameInput.setText("");
                widthInput.setText("");
                heightInput.setText("");

                //projeleri yeniden yükle
                loadProjects();
            }
            else if(selectedProjectId.equals("1"))
            {
                Toast.makeText(getActivity().getApplicationContext(), getString(StringRes.projdeletecommitexcpt), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getActivity().getApplicationContext(), getString(StringRes.projdeletestandartexcpt), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {}
    }

    public ProjectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {//object start
        super.onCreate(savedInstanceState);
        // Mode and device stay null when no arguments are given, which selects the terminal view
        // and leaves the device out of the bundle.
        if (getArguments() != null) {//eğer argumentler null değilse demektir
            //parametreleri al
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
            mode = getArguments().getString("mode");
            device = getArguments().getString("device");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {//fragment olusturulur
        //child fragment layout ini yükle
        rootView = inflater.inflate(LayoutRes.fragment_project, container, false);
        //elemanları tut
        bindViews();

        // With an empty database the list stays without an adapter and the view is still returned.
        try
        {
            //projeleri yükle
            loadProjects();
        }
        catch (Exception e)
        {}
        return rootView;
    }
}
