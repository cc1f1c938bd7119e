package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.veldator.cppanic.CPPanicMIDlet;

/**
 * The other phone of the two-player tests: a second game instance in its own JVM. It answers each
 * line on standard input ("press CODE", "calm", or anything else) with a line "PEER key=value ...".
 */
public final class PeerMain
{
	public static void main(String[] args) throws Exception
	{
		Player.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null;)
		{
			if(line.startsWith("press ")) Player.press(Integer.parseInt(line.substring(6)));
			if(line.equals("calm")) GameScreen.units[0].cooldown = 1000000; // the enemy touches no one
			System.out.println("PEER " + report());
		}
		System.exit(0);
	}

	/** What a player of this instance sees, in the words the tests ask for. */
	static String report() throws Exception
	{
		GameScreen scene = CPPanicMIDlet.gameScene;
		StringBuffer report = new StringBuffer("state=" + CPPanicMIDlet.state + " menu=" + GameController.currentState
				+ " settled=" + (GameController.previousState == GameController.currentState));
		if(scene != null)
		{
			int eaten = 0;
			for(int i = 0; GameScreen.levelData != null && i < GameScreen.levelData.length; i++)
				if(GameScreen.levelData[i] == 32) eaten++;
			report.append(" playing=" + (scene.drawing && !scene.animating && scene.phase == 8) + " over=" + Player.field(scene, "showPause")
					+ " side=" + GameScreen.side + " level=" + scene.levelFile + " eaten=" + eaten + " score=" + GameScreen.score);
			if(GameScreen.player != null && GameScreen.opponent != null)
				report.append(" x=" + GameScreen.player.posX + " ox=" + GameScreen.opponent.posX);
		}
		return report.append(" mp=" + CPPanicMIDlet.loadRecord("CPPanicRecordMP")).toString();
	}
}
