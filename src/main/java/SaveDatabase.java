/*
 * Persists string pairs in the record store "furyDatabase", one "key|value" record per key, with a
 * hashtable as the read cache. get answers from the table alone. put updates the table, then
 * rewrites the matching record or appends a new one, opening and closing the store on every call.
 */
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Loads all records into memory once. put changes this in-memory table and writes the pair to
 * the record store.
 */
public final class SaveDatabase
{

    private Hashtable values;
    
    public SaveDatabase()
        throws RecordStoreException
    {
        values = new Hashtable();
        loadRecords();
    }

    public final String get(String key)
    {
        // Returns null for a key that no record or put has supplied.
        return (String)values.get(key);
    }

    /**
     * Stores "key|value" in place of the record that holds the key, or as a new record.
     */
    public final void put(String key, String value)
        throws RecordStoreException
    {
        // Hashtable rejects null values, and the record needs text after the bar, so null is
        // stored as an empty string.
        if (value == null)
            value = "";
        // The table changes before the store is opened, so if the write then throws, get already
        // returns the new value.
        values.put(key, value);
        RecordStore recordstore = null;
        RecordEnumeration recordenumeration = null;
        try
        {
            recordstore = RecordStore.openRecordStore("furyDatabase", true);
            byte rec[] = (key + "|" + value).getBytes();
            for(recordenumeration = recordstore.enumerateRecords(null, null, false); recordenumeration.hasNextElement();)
            {
                int id = recordenumeration.nextRecordId();
                // Matching on the key plus the bar keeps key "a" from hitting a record for "ab".
                if (new String(recordstore.getRecord(id)).startsWith(key + "|"))
                {
                    recordstore.setRecord(id, rec, 0, rec.length);
                    return;
                }
            }
            recordstore.addRecord(rec, 0, rec.length);
        }
        finally
        {
            if (recordenumeration != null)
                recordenumeration.destroy();
            if (recordstore != null)
                recordstore.closeRecordStore();
        }
    }

    // Each record holds "key|value".
    private void loadRecords()
        throws RecordStoreException
    {
        RecordStore recordstore = null;
        RecordEnumeration recordenumeration = null;
        try
        {
            recordstore = RecordStore.openRecordStore("furyDatabase", true);
            for(recordenumeration = recordstore.enumerateRecords(null, null, false); recordenumeration.hasNextElement();)
            {
                byte rec[] = recordenumeration.nextRecord();
                String record;
                // Splits at the first bar, so the value may contain '|' but the key cannot.
                int bar = (record = new String(rec)).indexOf('|');
                values.put(record.substring(0, bar), record.substring(bar + 1));
            }
        }
            
        finally
        {
            if (recordenumeration != null)
                recordenumeration.destroy();
            if (recordstore != null)
                recordstore.closeRecordStore();
        }
        
    }
}
