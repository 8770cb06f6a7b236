import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

// The player: the account the server knows and the results kept in the phone's record store.
public class PlayerInfo {
    public String username = "";
    public String password = "";
    // The descriptor's uid, sent with every request
    public String userId;
    public int matchScore;
    public int score;
    public int tutorialDone;
    public int coins;

    // gameId is the descriptor's gid; the record store already belongs to this MIDlet suite.
    public PlayerInfo(String gameId, String userId) {
        this.userId = userId;
        try {
            RecordStore store = RecordStore.openRecordStore("player", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                matchScore = in.readInt();
                score = in.readInt();
                tutorialDone = in.readInt();
                in.readInt();
                coins = in.readInt();
                username = in.readUTF();
                password = in.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Keeps the results, the name and the password for the next start
    public void save(int matchScore, int score, int tutorialDone, int ranked, int coins, String username) {
        this.matchScore = matchScore;
        this.score = score;
        this.tutorialDone = tutorialDone;
        this.coins = coins;
        this.username = username;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(matchScore);
            out.writeInt(score);
            out.writeInt(tutorialDone);
            out.writeInt(ranked);
            out.writeInt(coins);
            out.writeUTF(username);
            out.writeUTF(password);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("player", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
