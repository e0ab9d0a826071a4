/*
 * Serializes a single Java object to, and reads it back from, a file in the user's internal
 * storage, and can delete that file. Each fileName maps to a folder inside user storage that holds
 * a file named "users.txt". The shared path helper creates both the folder and the file if they
 * are missing, so reads and deletes also create them.
 */
package mimeno.wishingwell.ui.utils;

import android.common.StorageUtility;
import android.content.Context;

import collaboration.infrastructure.CollaborationHeart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtil {

    /**
     * The object and the objects it refers to must be Serializable. An earlier file's content is
     * overwritten because the stream opens without append.
     */
    public static void writeFile(Context context, String fileName, Object object, int mode) throws IOException
    {
        FileOutputStream fos = openFileOutput(fileName, mode);
        ObjectOutputStream os = new ObjectOutputStream(fos);
        os.writeObject(object);
        os.close();
        fos.close();
    }

    /**
     * Returns null if the stored class cannot be found or the file cannot be opened. A newly
     * created empty file makes the ObjectInputStream constructor throw EOFException, which the
     * caller receives as an IOException.
     */
    public static Object readFile(Context context, String fileName) throws IOException
    {
        FileInputStream fis = null;
        Object object = null;
        try {
            fis = openFileInput(fileName);
            ObjectInputStream is = new ObjectInputStream(fis);
            object = is.readObject();
            fis.close();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            if (fis != null){
                fis.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (fis != null){
                fis.close();
            }
        }
        return object;
    }

    /**
     * Errors from the delete are printed and not passed on to the caller.
     */
    public static void delFile(Context context, String fileName)
    {
        try {
            deleteFile(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void deleteFile(String fileName) throws IOException{
        String filePath = getFilePath( fileName );
        StorageUtility.deleteFile(filePath);
    }

    private static FileOutputStream openFileOutput(String fileName, int mode) throws IOException {
        String filePath = getFilePath( fileName );
        return new FileOutputStream(filePath);
    }

    /**
     * The given name selects a folder, not a file: "cfg" resolves to the internal path for "cfg"
     * followed by "users.txt". Both the folder and the empty file are created on first use.
     */
    private static String getFilePath(String fileName) throws IOException {
        String folderPath = CollaborationHeart.getUserStorage().buildInternalPath(fileName);
        File f = new File(folderPath);
        if(!f.exists()) {
            f.mkdirs();
        }
        String path = StorageUtility.combinePath(folderPath, "users.txt");
        File file=new File(path);
        if(!file.exists()){
            file.createNewFile();
        }
        return path;
    }

    private static FileInputStream openFileInput(String fileName) throws IOException {
        String filePath = getFilePath( fileName );
        return new FileInputStream(filePath);
    }
}
