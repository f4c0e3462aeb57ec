/*
 * Connects the local groups content provider to the base sync adapter's callbacks. Incoming files
 * and text are parsed with GroupInfo and matched to rows by sync_gid, which is the file name
 * without its extension. The local row wins when its stored millisecond sync_timestamp, converted
 * to seconds, is later than the incoming date. Outgoing changes come from listFiles as GroupFile
 * records, and applyRemoteItem then stamps each of those rows with its gid, time and version, or
 * deletes it. The folder revision lives in the accounts row selected by groupId: getSyncStatus
 * reads it, and setBaseVersion and markAllPending write it.
 */
package com.pelrofen.tsapp.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelrofen.camcard.provider.AccountsContract;
import com.pelrofen.camcard.provider.GroupsContract;
import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.cloud.ChangeRecord;
import com.pelrofen.cloud.CloudItem;
import com.pelrofen.cloud.Folder;
import com.pelrofen.sync.BaseSyncAdapter;
import com.pelrofen.tsapp.CamCardUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class GroupSync extends BaseSyncAdapter{
    ContentResolver resolver;
    /**
     * Used only as the id of the accounts row that stores group_revision. The local variables
     * named groupId in updateFile and deleteFile shadow it.
     */
    long groupId;
    Context context;
    /**
     * Folder name that getSyncStatus reports together with the stored revision.
     */
    final String syncGroupName = "CamCard_Group";
    
    public GroupSync(Context context, long groupId){
        this.resolver = context.getContentResolver();
        this.context = context;
        this.groupId = groupId;
    }

    @Override
    public void markAllPending(int version) {
        // Sets every row of the sync view to state 3, which countPending counts as pending. It
        // then resets the account's group_revision to 0, so the next pass starts from revision 0.
        ContentValues cv = new ContentValues();
        cv.put("sync_state", 3);
        int rows = resolver.update(GroupsContract.syncUri, cv, null, null);
        CamCardUtil.logDebug("SYNC_UTIL", "update "+rows+" groups ");
        Uri accountUri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, groupId);
        cv.clear();
        cv.put("group_revision", 0);
        resolver.update(accountUri, cv, null, null);
    }

    @Override
    public void updateFile(String folder, String name, int version, InputStream data,
            long length, long date) throws IOException {
        // Reads exactly length bytes before the lookup, so the stream is consumed even when the
        // update is skipped later.
        byte[] buffer = readFully(data, length);
        int total = buffer.length;
        CamCardUtil.logInfo("SYNC_UTIL", "read "+total+"bytes");
        // The gid is the name up to its last dot, so g42.group gives g42. A name without a dot is
        // used whole.
        int offset = name.lastIndexOf(".");
        final String gid;
        if(offset!=-1)
            gid = name.substring(0, offset);
        else
            gid = name;
        Cursor c = resolver.query(GroupsContract.CONTENT_URI,
                new String[]{ "_id", 
                        "sync_timestamp",
                        "sync_state",}, 
                "sync_gid=?", new String[]{gid}, null);
        // Only rows that already exist are changed. An unknown gid is ignored here, unlike in
        // addFile and writeText.
        if(c.moveToNext()){
            long groupId = c.getLong(0);
            // Stored in milliseconds. Dividing by 1000 makes it comparable with date, which is
            // written back as date*1000.
            long timestamp = c.getLong(1)/1000;
            int syncState = c.getInt(2);
            c.close();
            // A row in state 0 is always overwritten, and a row in state 2 never is. Any other
            // state keeps the local copy when its seconds are later: local 500 against remote 400
            // returns with no change.
            if(syncState != 0){
                if(syncState == 2){
                    return;
                }
                CamCardUtil.logDebug("SYNC_UTIL", "time "+timestamp+">"+date+"?");
                if(timestamp>date)
                    return;
            }
            CamCardUtil.logDebug("SYNC_UTIL", "modify id"+ groupId);
            // The bytes are decoded with the platform default charset before parsing.
            GroupInfo info = GroupInfo.parse(new String(buffer));
            ContentValues values = new ContentValues();
            values.put("group_desc", info.description);
            values.put("group_name", info.name);
            values.put("sync_state", 0);
            values.put("sync_timestamp", date*1000);
            Uri uri = ContentUris.withAppendedId(GroupsContract.CONTENT_URI, groupId);
            resolver.update(uri, values, null, null);
        }else{
            c.close();
            return;         
        }
        
    }


    @Override
    public void deleteFile(String folder, String fileName, int version, long timestamp) {
        int offset = fileName.lastIndexOf(".");
        if(offset!=-1)
            fileName = fileName.substring(0, offset);
        // A file named MyCards, once its extension is removed, is never deleted locally.
        if(fileName.equals("MyCards")){
            return;
        }
        Cursor c = resolver.query(GroupsContract.CONTENT_URI,
                new String[]{ "_id", 
                    "sync_timestamp",}, 
                    "sync_gid=?", new String[]{fileName}, null);
        // Deletion goes through deleteGroup, so later group_index values are compacted and
        // relationship rows removed. The version and timestamp arguments are not consulted.
        if(c.moveToNext()){
            long groupId = c.getLong(0);
            c.close();
            deleteGroup(groupId);
        }else{
            c.close();
            return;
        }       
    }

    @Override
    public void writeText(String folder, String name, int version, String data,
            long date) {
        int offset = name.lastIndexOf(".");
        if(offset!=-1)
            name = name.substring(0, offset);
        // When no row matches, rowid stays -1 and lastModifyTime stays 0. The date check then
        // passes for any non-negative date, and the group is inserted.
        long rowid = -1, lastModifyTime=0;
        Cursor c = resolver.query(GroupsContract.CONTENT_URI,
                new String[]{ "_id", 
                    "sync_timestamp",}, 
                    "sync_gid=?", new String[]{name}, null);
        if(c.moveToNext()){
            lastModifyTime = c.getLong(1)/1000;
            rowid = c.getLong(0);
        }
        c.close();
        // Only the timestamp decides here; sync_state is not read.
        if(lastModifyTime>date){
            return;
        }
        GroupInfo info = GroupInfo.parse(data);
        ContentValues values = new ContentValues();
        values.put("group_name", info.name);
        values.put("group_desc", info.description);
        values.put("sync_gid", name);
        values.put("sync_state", 0);
        values.put("sync_timestamp", date*1000);
        values.put("sync_version", version);
        // Row ids above 0 are updated in place. Otherwise insertGroup gives the new row the next
        // group_index.
        if(rowid>0){
            resolver.update(GroupsContract.CONTENT_URI, values, "_id="+rowid, null);
        }else{
            insertGroup(values);
        }
    }

    @Override
    public void addFile(String folder, String fileName, int version, InputStream data,
            long length, long date) throws IOException {
        byte[] buffer = readFully(data, length);
        int total = buffer.length;
        CamCardUtil.logInfo("SYNC_UTIL", "read "+total+" bytes");
        int offset = fileName.lastIndexOf(".");
        if(offset!=-1)
            fileName = fileName.substring(0, offset);
        // Same defaults as writeText: groupId -1 and timestamp 0 mean a missing row, which leads
        // to an insert.
        long groupId=-1, timestamp=0;
        Cursor c = resolver.query(GroupsContract.CONTENT_URI, new String[]{"_id", "sync_timestamp"},
                "sync_gid=?", new String[]{fileName}, null);
        if(c.moveToNext()){
            timestamp = c.getLong(1)/1000;
            groupId = c.getLong(0);
        }
        c.close();
        // A local row with a later timestamp keeps its content, whatever its sync_state.
        if(timestamp>date){
            return;
        }
        GroupInfo info = GroupInfo.parse(new String(buffer));
        ContentValues values = new ContentValues();
        values.put("group_name", info.name);
        values.put("group_desc", info.description);
        values.put("sync_gid", fileName);
        values.put("sync_state", 0);
        values.put("sync_timestamp", date*1000);
        values.put("sync_version", version);
        
        // A group whose parsed name is MyCards is stored with is_visible set to -1.
        if("MyCards".equals(info.name))
            values.put("is_visible", -1);
        
        if(groupId>0){
            resolver.update(GroupsContract.CONTENT_URI, values, 
                    "_id="+groupId, null);
        }else{
            insertGroup(values);
        }
        
    }

    @Override
    public void setBaseVersion(int version) {
        // Writes the revision the sync has reached into the account row. The count of updated rows
        // is only logged.
        ContentValues args = new ContentValues();
        args.put("group_revision", version);
        Uri accountUri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, groupId);
        int c = resolver.update(accountUri, args, null, null);
        CamCardUtil.logDebug("SYNC_UTIL", "update revision "+version+" row "+c);
    }

    @Override
    public Folder getSyncStatus() {
        Uri accountUri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, groupId);
        // Stays 0 when the account row is missing, so the folder then reports revision 0.
        int revision = 0;
        Cursor c = resolver.query(accountUri, new String[]{"group_revision"}, null, null, null);
        if(c.moveToNext())
            revision = c.getInt(0);
        c.close();
        CamCardUtil.logDebug("SYNC_UTIL", "local revision "+revision);
        return Folder.create(syncGroupName, revision);
    }

    @Override
    public int getVersion(CloudItem file) {
        // Looks up sync_version by the same gid rule as updateFile. Returns -1 when the cursor is
        // null or no row matches.
        String name = file.getName();
        int offset = name.lastIndexOf(".");
        String gid;
        if(offset!=-1)
            gid = name.substring(0, offset);
        else
            gid = name;
        Cursor c = resolver.query(GroupsContract.CONTENT_URI, 
                new String[]{ "sync_version" }, 
                "sync_gid=?", new String[]{gid}, null);
        int version = -1;
        if(c!=null){
            if(c.moveToNext()){
                version = c.getInt(0);
            }
            c.close();
        }
        return version;
    }

    @Override
    public void applyRemoteItem(ChangeRecord record) {
        // The record must be a GroupFile, or the cast throws. Its modifiedTime holds the local row
        // id that listFiles passed to the GroupFile constructor.
        GroupFile vca = (GroupFile) record;
        String fileName = vca.getName();
        Uri uri = ContentUris.withAppendedId(GroupsContract.CONTENT_URI, vca.modifiedTime);
        // Actions 0, 1 and 3 keep the row and mark it synced. Any other action deletes the row
        // directly, without the index compaction that deleteGroup performs.
        if(vca.action==1||
                vca.action==3||
                vca.action == 0){
            ContentValues params = new ContentValues();
            params.put("sync_gid", fileName);
            // Stamped with the local clock in milliseconds, so a later remote file only replaces
            // it when its date in seconds is at least this time.
            long timestamp = System.currentTimeMillis();
            params.put("sync_timestamp", timestamp);
            CamCardUtil.updateSyncStateOfItem(context, vca.modifiedTime, 
                    0, false);
            params.put("sync_version", vca.revision);
            
            int count = resolver.update(uri, params, null, null);
            CamCardUtil.logDebug("SYNC_UTIL", "update group sync stat "+uri+"\t"+count);
        }else{
            resolver.delete(uri, null, null);
        }
        
    }


    @Override
    public int countPending(boolean conflictOnly) {
        String selection;
        // Conflicts are rows in state 2. Pending work is rows in state 1 or 3, which includes
        // everything markAllPending sets.
        if(conflictOnly)
            selection = "sync_state==2";
        else
            selection = "sync_state==1 OR sync_state==3";
        Cursor c = resolver.query(GroupsContract.syncUri, new String[]{"_id"},
                selection, null, null);
        int count = 0;
        if(c!=null){
            count = c.getCount();
            c.close();
        }
        return count;
    }
    
    private static byte[] readFully(InputStream data, long length) throws IOException {
        // Rejects lengths that cannot fit in one byte array before anything is allocated.
        if(length<0 || length>Integer.MAX_VALUE){
            throw new IOException("Invalid length "+length);
        }
        byte[] chunk = new byte[8192];
        // The starting capacity is capped at 8192, so a huge declared length does not allocate up
        // front. A length of 100 starts at 100 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream((int)Math.min(length, chunk.length));
        long total = 0;
        while(total<length){
            // Each read asks for no more than the bytes still owed, so nothing past length is
            // taken from the stream.
            int read = data.read(chunk, 0, (int)Math.min(chunk.length, length-total));
            // A stream that ends before length bytes have arrived is an error, not a short result.
            if(read==-1){
                throw new EOFException("Server close stream!");
            }
            out.write(chunk, 0, read);
            total+=read;
        }
        return out.toByteArray();
    }
    
    private void insertGroup(ContentValues values){
        // Finds the largest group_index among groups other than MyCards by sorting in ascending
        // order and taking the last row.
        Cursor ret = resolver.query(GroupsContract.CONTENT_URI, 
                new String[]{"group_index"}, "sync_gid<>'MyCards'", 
                null, "group_index ASC");
        if(ret!=null){
            if(ret.moveToLast()){
                int last = ret.getInt(0);
                // The new group goes after the largest index: a last index of 4 gives 5. A
                // negative last index, an empty result or a null cursor all give 1.
                if(last>=0){
                    ++last;
                    values.put("group_index", last);
                }else{
                    values.put("group_index", 1);
                }
            }else{
                values.put("group_index", 1);
            }
            ret.close();
        }else{
            values.put("group_index", 1);
        }
        resolver.insert(GroupsContract.CONTENT_URI, values);
    }
    
    private void deleteGroup(long id){
        // Walks the groups in index order. Once the target row has been seen, every later row with
        // a positive index moves down by one, so indexes 1, 2, 3 with the second deleted leave the
        // third at 2.
        Cursor ret = resolver.query(GroupsContract.CONTENT_URI, 
                new String[]{"_id", "group_index"}, "sync_gid<>'MyCards'", 
                null, "group_index ASC");
        if(ret!=null){
            ContentValues params = new ContentValues();
            boolean under = false;
            // groups after the deleted one move up by one index
            while(ret.moveToNext()){
                // under is tested before the id match, so the row being deleted is not itself
                // shifted.
                if(under){
                    int value = ret.getInt(1);
                    if(value>0){
                        value--;
                        params.put("group_index", value);
                        resolver.update(GroupsContract.CONTENT_URI, params, 
                                "_id = "+ret.getLong(0), null);
                        params.clear();
                            
                    }
                }
                if(id==ret.getLong(0)){
                    under = true;
                }
            }
            ret.close();
        }
        // The group row and its relationship rows are removed only after the reindexing.
        Uri uri = ContentUris.withAppendedId(GroupsContract.CONTENT_URI, id);
        resolver.delete(uri, null, null);
        resolver.delete( RelationshipContract.CONTENT_URI, 
                "group_id="+id, null);
    }

    @Override
    public java.util.Vector listFiles(String folder, int offset, int maxCount) {
        Vector vector = new Vector();
        // i starts at maxCount and goes up by one per row, giving each GroupFile its revision.
        int i = maxCount;
        String selection = null;
        // offset selects a filter. 0 lists rows whose state is not -1, and 7 lists rows whose
        // state is not 0. Any other value leaves selection null, which lists every row.
        switch (offset){
            case 0:
                selection = "sync_state <> -1";
                break;
            case 7:
                selection = "sync_state<>0";
                break;
        }
        Cursor c = resolver.query(GroupsContract.syncUri, 
                new String[]{"_id", "group_name", "group_desc", 
                    "sync_gid", "group_icon", "group_create_date", 
                    "sync_state", "last_modified_time"}, 
                    selection, null, null);
        while(c.moveToNext()){
            long id = c.getLong(0);
            String gid = c.getString(3);
            String name = c.getString(1);
            String description = c.getString(2);
            String iconPath = c.getString(4);
            long modifyTime = c.getLong(7)/1000;
            int syncState = c.getInt(6);
            // With filter 0, rows in state 2 are deleted locally and skipped, and the remaining
            // rows are reported with state 1.
            if(offset==0){
                if(syncState==2){
                    Uri uri = ContentUris.withAppendedId(GroupsContract.CONTENT_URI, id);
                    resolver.delete(uri, null, null);
                    continue;
                }
                syncState=1;
            }
            // The gid goes to the GroupFile name, the group name to displayName, syncState to
            // action, and the row id to modifiedTime.
            vector.add(new GroupFile(id, gid, name, description,
                    CamCardUtil.cardCateThumbDir+iconPath, syncState, 
                            i++, modifyTime));
            CamCardUtil.updateSyncStateOfItem(context, id, -1, false);
        }
        c.close();
        return vector;
    }

}
