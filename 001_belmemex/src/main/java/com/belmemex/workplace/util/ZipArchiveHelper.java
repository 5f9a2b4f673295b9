/*
 * Zips a list of files on a pool thread and reports progress through one volatile status that
 * callers poll. createZipArchive sets PROCESSING and hands a ZipFileWorker to ThreadPool. The
 * worker holds a class-wide mutex, so jobs run one at a time, copies each file into a flat entry
 * and sets DONE or FAILED. Since there is only one status, a newer request overwrites what an
 * earlier one reported.
 */
package com.belmemex.workplace.util;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BackgroundWorker;
import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.NoMoreWorkerThreadsException;
import com.belmemex.core.thread.pool.ThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiveHelper {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_PROCESSING = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_FAILED = 3;
    
    private static final Log log = LogService.getLog(ZipArchiveHelper.class);

    /**
     * The latest arguments are kept in static fields. Each worker keeps its own copy of the
     * arguments it was created with.
     */
    private static List<String> sfileNames;
    private static final Object mutex = new Object();

    private static String sOutFileName;

    /**
     * Holds one of the STATUS_ values. It starts at STATUS_NONE and is set to STATUS_PROCESSING
     * when a job is requested.
     */
    private static volatile int archiveStatus = STATUS_NONE;

    /**
     * Returns at once. Callers poll getArchiveStatus. If the pool refuses the work, the status is
     * set to STATUS_FAILED.
     */
    public static void createZipArchive(List<String> fileNames, String outFileName) {

        ZipArchiveHelper.sfileNames = fileNames;
        ZipArchiveHelper.sOutFileName = outFileName;

        // The worker holds its own references, so later calls that replace the static fields do
        // not redirect it. The list is shared rather than copied, so changes made to it before the
        // worker iterates are seen by the job.
        ZipFileWorker worker = new ZipFileWorker(fileNames, outFileName);
        // The status is set before submitting, so a caller polling right after this returns sees
        // PROCESSING instead of a previous DONE or FAILED.
        setArchiveStatus(STATUS_PROCESSING);
        try {
            ThreadPool.getInstance().performWork(worker, BasicWorkerAdapter.class);
        } catch (NoMoreWorkerThreadsException es) {
            log.error("Failed to create archive", es);
            setArchiveStatus(STATUS_FAILED);
        } catch (InstantiationException er) {
            log.error("Failed to create archive", er);
            setArchiveStatus(STATUS_FAILED);
        }

    }

    public static int getArchiveStatus() {
        return archiveStatus;
    }

    private static void setArchiveStatus(int status) {
        archiveStatus = status;
    }

    private static class ZipFileWorker extends BackgroundWorker {

        private final List<String> fileNames;
        private final String outFileName;

        ZipFileWorker(List<String> fileNames, String outFileName) {
            this.fileNames = fileNames;
            this.outFileName = outFileName;
        }

        public Object doAsynchron() {

            // The mutex serializes workers. The status is set again because a job that finished
            // while this one waited may have set DONE or FAILED.
            synchronized (mutex) {

                setArchiveStatus(STATUS_PROCESSING);
                
                log.debug("BEGIN creating zip archive");

                byte[] buf = new byte[1024];
                ZipOutputStream out = null;
                try {
                    out = new ZipOutputStream(new FileOutputStream(outFileName));

                    // A missing or unreadable input throws FileNotFoundException, which leads to
                    // FAILED. The partly written archive is closed but left on disk.
                    for (String fileName : fileNames) {
                        FileInputStream in = new FileInputStream(fileName);
                        try {
                            // Entries use only the base name, so two inputs with the same name in
                            // different folders make ZipOutputStream throw ZipException, an
                            // IOException, and the job ends FAILED.
                            out.putNextEntry(new ZipEntry(new File(fileName).getName()));
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                            out.closeEntry();
                            log.debug("Added file to archive " + fileName);
                        } finally {
                            in.close();
                        }
                    }

                    log.debug("END creating zip archive");

                    setArchiveStatus(STATUS_DONE);

                } catch (IOException e) {
                    log.error("Failed to create archive", e);
                    setArchiveStatus(STATUS_FAILED);
                } finally {
                    // Closing writes the zip central directory. A failure here is only logged and
                    // does not change the status already set.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            log.error("failed to close ZipOutputStream", e);
                        }
                    }
                }

            }
            // The result is reported only through the status, so null is returned.
            return null;
        }
    }
}
