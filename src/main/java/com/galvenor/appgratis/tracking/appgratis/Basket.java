package com.galvenor.appgratis.tracking.appgratis;

import android.content.Context;

import com.galvenor.appgratis.core.Logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Represent a collection of messages to send. Each message is stored into an
 * internal collection. Messages can be added or removed.
 * </p>
 */
public class Basket {

    /* ********************************* *
     * Constants                         *
     * ********************************* */

    /**
     * Events file name
     */
    public static final String EVENTS_FILE_NAME = "messages.json";

    /* ********************************* *
     * Fields                            *
     * ********************************* */

    /**
     * Application context
     */
    private Context context;

    /**
     * Messages collection
     */
    private List<Message> collection;

    /* ********************************* *
     * Methods                           *
     * ********************************* */

    /**
     * <p>
     * Constructor. Try to load any existing messages collection under
     * EVENTS_FILE_NAME filename.
     * </p>
     * 
     * @param context The application context
     */
    public Basket(Context context) {

        /* Exception raising / initialization */
        if (context == null) {
            // Fail fast: the context is needed to read the stored collection below and to open the
            // file on every save.
            throw new NullPointerException("Basket needs a context.");
        }
        this.context = context;
        // The list must exist before readFromFile, which writes it out when no file exists and
        // appends loaded messages to it.
        this.collection = new ArrayList<Message>();

        /* Search for existing events file */
        this.readFromFile();
    }

    /* ********************************* *
     * Public Methods                    *
     * ********************************* */

    /**
     * <p>
     * Store the current messages collection as a serialized object under
     * EVENTS_FILE_NAME filename, on a background thread.
     * </p>
     */
    public void save() {

        /* Start thread */
        new Thread(new Runnable() {

            @Override
            public void run() {
                this.saveAsynch();
            }

            /* *********************** *
             * Private methods         *
             * *********************** */

            private synchronized void saveAsynch() {
                try {
                    // MODE_PRIVATE replaces the file content, so each save writes the whole
                    // current list rather than appending to it.
                    FileOutputStream fos = Basket.this.context.openFileOutput(Basket.EVENTS_FILE_NAME,
                            Context.MODE_PRIVATE);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);

                    // Lock the list while it is serialized so addMessage and removeMessage cannot
                    // change it mid-write; they wait until writeObject returns.
                    synchronized (Basket.this.collection) {
                        oos.writeObject(Basket.this.collection);
                        oos.close();
                    }

                    fos.close();

                } catch (Exception e) {
                    // A failed save only logs; the in-memory list is left unchanged.
                    Logger.error("Error while saving collection in " + EVENTS_FILE_NAME, e);
                }
            }

        }).start();
    }

    /**
     * <p>
     * Add a message into the collection.
     * </p>
     * 
     * @param message The message to add
     */
    public void addMessage(Message message) {

        // Same lock as the save thread, so an add waits for a running serialization.
        synchronized (this.collection) {
            this.collection.add(message);
        }
    }

    /**
     * <p>
     * Remove a message from the collection.
     * </p>
     * 
     * @param message The message to remove
     */
    public void removeMessage(Message message) {

        // Removal uses Message equality and drops only the first matching element.
        synchronized (this.collection) {
            this.collection.remove(message);
        }
    }

    /* ********************************* *
     * Private Methods                   *
     * ********************************* */

    /**
     * <p>
     * Read the existing messages from file and store them into the collection
     * attribute.
     * </p>
     */
    @SuppressWarnings("unchecked")
    private void readFromFile() {

        /* Find previous event collection */
        InputStream fis = null;

        try {
            fis = this.context.openFileInput(EVENTS_FILE_NAME);

        }
        /* No existing file */
        catch (FileNotFoundException e) {
            // First run: write the empty list so the file exists next time. A failure here only
            // logs, and the basket starts empty.
            try {
                /* Create new one */
                FileOutputStream fos = this.context.openFileOutput(EVENTS_FILE_NAME,
                        Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(this.collection);
                oos.close();
                fos.close();
            } catch (Exception e2) {
                Logger.error("Error while creating " + Basket.EVENTS_FILE_NAME, e2);
            }
        }

        /* If the file exists */
        if (fis != null) {

            List<Message> coll = null;

            try {
                /* Try to read collection from file */
                ObjectInputStream objectInputStream = new ObjectInputStream(fis);
                // Unchecked cast: the file is expected to hold a List written by save or by the
                // branch above.
                coll = (List<Message>) objectInputStream.readObject();
                objectInputStream.close();
            } catch (Exception e) {
                Logger.error("Unable to read document " + Basket.EVENTS_FILE_NAME, e);
            } finally {
                try {
                    // Messages are appended only when the whole read succeeded; an unreadable or
                    // corrupt file leaves the basket empty.
                    if (coll != null)
                        this.collection.addAll(coll);

                    // Errors while closing are ignored because the collection is already loaded at
                    // this point.
                    fis.close();
                } catch (Exception e2) {
                }
            }
        }
    }
}
