/*
 * Static helpers that read, write, rename and delete files under the external storage directory.
 * The dir and name arguments are resolved against that root, except in the one-argument
 * removeFile. Reads return whole files as byte arrays. Writes take a byte array, copy an
 * InputStream, or hand back an open DataOutputStream that the caller must write to and close.
 * checkExternalStorage and reset refresh the shared state and write flag, and writeDataToSDCard is
 * the only writer that calls checkExternalStorage first. Failures are logged through SDLog and
 * turned into null results or silent returns rather than exceptions.
 */
package com.cydenex.d33p;

import android.os.Environment;
import android.os.StatFs;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LocalPersistentStore {
    static private String LOGTAG = "LocalPersistentStore";
    /**
     * Last storage state read by checkExternalStorage or reset, shared by all callers.
     */
    static private String state;
    static private boolean mExternalStorageWriteable;

    /**
     * Returns the file's bytes, or null when the directory or file is missing, the read fails, or
     * the file is empty.
     */
    static public byte[] getPersistentDataInByteArray(String path, String name, String category, Object info) {
        byte[] retData = null;

        retData = obtainByteArrayFromDevice(path, name);
        // A zero-length file reads as an empty array, which is turned into null so callers see a
        // single "no data" value.
        if ((null != retData) && (! (retData.length > 0))) {
            retData = null;
        }

        return retData;
    }


    static public DataOutputStream getPersistentDataInDataOutputStream(String path, String name, String category, Object info) {
        DataOutputStream doStream = null;

        doStream = obtainDataOutputStreamFromDevice(path, name);

        return doStream;
    }


    static public boolean checkExternalStorage() {
        mExternalStorageWriteable = false;

        // Checks the storage state
        state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts as writable; a read-only mount and every other state return
        // false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write.
            mExternalStorageWriteable = false;
        }

        return mExternalStorageWriteable;
    }


    static public boolean checkFileExist(String dir, String filename) {
        boolean retVal = false;
        File retFile = null;
        File myDIR = null;
        File sdcard = Environment.getExternalStorageDirectory();

        myDIR = new File(sdcard, dir);
        if ( myDIR.exists() ) {
            retFile = new File(myDIR, filename);
            if ( retFile.exists()) {
                retVal = true;
            }
        }

        return retVal;
    }


    static private byte[] obtainByteArrayFromDevice(String dir, String filename) {
        byte[] readBuf = null;
        File retFile = null;
        File myDIR = null;
        File sdcard = Environment.getExternalStorageDirectory();

        myDIR = new File(sdcard, dir);
        if (myDIR.exists()) {
            retFile = new File(myDIR, filename);
            if (retFile.exists()) {
                try {
                    // The buffer is sized from File.length cast to int and filled by a single read
                    // call.
                    readBuf = new byte[(int)retFile.length()];
                    try {
                        FileInputStream inStream = new FileInputStream(retFile);
                        inStream.read(readBuf);
                        inStream.close();
                    } catch (FileNotFoundException e) {
                        SDLog.d(LOGTAG, "obtainByteArrayFromDevice FileNotFoundException: " + e.toString());
                        // On a read failure the allocated buffer is dropped, so the caller gets
                        // null.
                        readBuf = null;
                    } catch (IOException e) {
                        SDLog.d(LOGTAG, "obtainByteArrayFromDevice IOException: " + e.toString());
                        readBuf = null;
                    }
                } finally {
                    // do nothing
                }
            }
        }

        return readBuf;
    }


    /**
     * Creates any missing directories and the file, then opens it for writing. FileOutputStream
     * truncates an existing file, so its earlier contents are lost. Returns null if the file
     * cannot be created or opened; otherwise the caller owns the stream and must close it.
     */
    static public DataOutputStream obtainDataOutputStreamFromDevice(String dir, String filename) {
        DataOutputStream oStream = null;
        File retFile = null;
        File myDIR = null;
        File sdcard = Environment.getExternalStorageDirectory();

        myDIR = new File(sdcard, dir);
        if (!myDIR.exists()) {
            myDIR.mkdirs();
        }

        retFile = new File(myDIR, filename);
        if (!retFile.exists()) {
            try {
                retFile.createNewFile();
            } catch (IOException e) {
                SDLog.d(LOGTAG, "obtainDataOutputStreamFromDevice IOException: " + e.toString());
                return null;
            }
        }

        try {
            oStream = new DataOutputStream(new FileOutputStream(retFile));
        } catch (FileNotFoundException e) {
            SDLog.d(LOGTAG, "obtainDataOutputStreamFromDevice FileNotFoundException: " + e.toString());
        }

        return oStream;
    }


    static public long checkAvailableStorage() {
        long availableSize = 0;

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
        long availableBlock = stat.getAvailableBlocks();
        long blockSize = stat.getBlockSize();
        // Both factors are longs, so the product does not overflow int: 1,000,000 free blocks of
        // 4096 bytes give 4,096,000,000 bytes, past the int maximum of 2,147,483,647.
        availableSize = availableBlock * blockSize;

        return availableSize;
    }


    static public void makeDirectory(String dir) {
        File newdir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + dir);
        // mkdirs also returns false when the directory already exists, so that case is logged as
        // Failure too.
        if (newdir.mkdirs()) {
            SDLog.d(LOGTAG, "Make Directory: " + dir + " Success.");
        } else {
            SDLog.d(LOGTAG, "Make Directory: " + dir + " Failure.");
        }
    }


    static public void writeDataToSDCard(String dir, String filename,  byte[] retData) {
        if (checkExternalStorage()) {
            File retFile = null;
            File myDIR = null;
            File sdcard = Environment.getExternalStorageDirectory();

            myDIR = new File(sdcard, dir);
            if (!myDIR.exists()) {
                // mkdir creates only the last level. If its parent is missing, canWrite below is
                // false and nothing is written or logged.
                myDIR.mkdir();
            }

            if (myDIR.canWrite()) {
                retFile = new File(myDIR, filename);
                if (!retFile.exists()) {
                    try {
                        retFile.createNewFile();
                    } catch (IOException e) {
                        SDLog.d(LOGTAG, "writeDataToSDCard: IOException 1" +  e.toString());
                        return;
                    }
                }

                try {
                    // Opening with FileOutputStream replaces any previous contents, and the whole
                    // array is written in one call.
                    DataOutputStream oStream = new DataOutputStream(new FileOutputStream(retFile));

                    oStream.write(retData);
                    oStream.flush();
                    oStream.close();

                    SDLog.d(LOGTAG, "writeDataToSDCard " + dir + "/" + filename + " END");
                } catch (FileNotFoundException e) {
                    SDLog.d(LOGTAG, "writeDataToSDCard: FileNotFoundException: " + e.toString());
                } catch (IOException e) {
                    SDLog.d(LOGTAG, "writeDataToSDCard: IOException 2: " + e.toString());
                } finally {
                    // Do nothing.
                }
            }
        }
    }

    /**
     * Copies the stream into dir/filename under external storage, creating directories as needed
     * and overwriting any existing file. On a successful copy it closes both the input and the
     * output stream.
     */
    static public void writeDataToSDCardFileOutputStream(String dir, String filename,  InputStream retData) {
        FileOutputStream  myOutput = null;
        String destinationDirectory = Environment.getExternalStorageDirectory().getPath() + "/" + dir;
        File myDIR = new File(destinationDirectory);
        myDIR.mkdirs();
        try {
            myOutput = new FileOutputStream(destinationDirectory + "/" + filename);
        } catch (FileNotFoundException ex) {
            SDLog.d(LOGTAG, "writeDataToSDCardFileOutputStream: FileNotFoundException: " + ex.toString());
            return;
        } catch (Exception e) {
            SDLog.d(LOGTAG, "writeDataToSDCardFileOutputStream: Exception 1: " + e.toString());
            return;
        }

        // Copies in chunks of 1 MiB (1024 * 1024 bytes).
        byte[] buffer = new byte[1048576];
        try {
            retData.available();


            int bytesRead = -1;
            // read returns -1 at the end of the stream; the loop also stops on a 0-byte read.
            while ((bytesRead = retData.read(buffer)) > 0) {
                myOutput.write(buffer, 0, bytesRead);
            }

            retData.close();
            myOutput.close();

            buffer = null;
        } catch (IOException ex) {
            SDLog.d(LOGTAG, "writeDataToSDCardFileOutputStream: IOException: " + ex.toString());
        } catch (Exception e) {
            SDLog.d(LOGTAG, "writeDataToSDCardFileOutputStream: Exception 2: " + e.toString());
        }
    }


    /**
     * Deletes the file at dir/name relative to external storage; a directory there is removed only
     * if it is empty.
     */
    static public void removeFile(String dir, String name) {
        String filename = dir + "/" + name;
        File retFile  = null;
        File sdcard = Environment.getExternalStorageDirectory();

        retFile = new File(sdcard, filename);
        if(retFile.exists()) {
            retFile.delete();
        }
    }

    /**
     * Takes a full path rather than one relative to external storage, and deletes directories
     * recursively, children first.
     */
    static public void removeFile(String filePath) {
        File f = new File(filePath);

        if (f.exists()) {
            if (f.isDirectory()) {
                String[] childList = null;

                childList = f.list();
                int itemCount = childList.length;
                for(int i = 0; i < itemCount; i++) {
                    removeFile(filePath + "/" + childList[i]);
                    // Delete attempts inside the loop fail while children remain; only once the
                    // last child is gone can this directory be removed.
                    f.delete();

                }
                // An empty directory is never deleted inside the loop
                f.delete();
                childList = null;
            } else {
                f.delete();
            }
        }
    }

    /**
     * Renames fileName to toFileName within the same directory under external storage.
     */
    static public void moveFile(String currentDir, String fileName, String toFileName) {
        File fdir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + currentDir+ "/");
        File from = new File(fdir, fileName);
        File to = new File(fdir, toFileName);
        from.renameTo(to);
    }

    /**
     * Clears the write flag and rereads the storage state without judging writability;
     * checkExternalStorage sets both again.
     */
    static public void reset() {
        mExternalStorageWriteable = false;
        state = Environment.getExternalStorageState();
    }
}
