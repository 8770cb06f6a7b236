// Base of the game's music player: whether the music is on.
public class GameData {
    public static boolean soundEnabled;
}
