/*
 * Launches PeerMain as a child process using this JVM's java binary, class path and chosen system
 * properties, then drives it over its standard streams. send writes one command line and skips
 * output until a line starting with "PEER ", whose space-separated key=value pairs it parses into
 * a Hashtable. waitFor and menu poll with "report" through Player.waitFor until a condition holds.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * Starts PeerMain in a JVM of its own and talks to it.
 */
public final class Peer
{
	public interface Check
	{
		boolean holds(Hashtable report);
	}

	private final Process process;
	private final BufferedReader out;
	private final PrintStream in;

	public Peer(String... properties) throws Exception
	{
		// There are five fixed slots: the java binary, the headless flag, -cp, the class path and
		// PeerMain's class name. One -D slot per property sits between them.
		String[] command = new String[properties.length + 5];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-Djava.awt.headless=true";
		for(int i = 0; i < properties.length; i++)
			command[2 + i] = "-D" + properties[i] + "=" + System.getProperty(properties[i]);
		command[properties.length + 2] = "-cp";
		command[properties.length + 3] = System.getProperty("java.class.path");
		command[properties.length + 4] = PeerMain.class.getName();
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		in = new PrintStream(process.getOutputStream(), true);
	}

	public Hashtable send(String command) throws Exception
	{
		in.println(command);
		for(String line; (line = out.readLine()) != null;)
			if(line.startsWith("PEER "))
			{
				Hashtable report = new Hashtable();
				String[] pairs = line.substring(5).split(" ");
				for(int i = 0; i < pairs.length; i++)
					report.put(pairs[i].substring(0, pairs[i].indexOf('=')), pairs[i].substring(pairs[i].indexOf('=') + 1));
				return report;
			}
		throw new AssertionError("the peer ended");
	}

	public void press(int... keyCodes) throws Exception
	{
		for(int i = 0; i < keyCodes.length; i++)
			send("press " + keyCodes[i]);
	}

	public Hashtable waitFor(String what, final Check check) throws Exception
	{
		final Hashtable[] last = new Hashtable[1];
		// The last report is kept in an array so the lambda can store it and the caller receives
		// the one that passed.
		Player.waitFor("the peer: " + what, () -> check.holds(last[0] = send("report")));
		return last[0];
	}

	public void menu(final int state) throws Exception
	{
		waitFor("menu " + state, r -> r.get("state").equals("2") && r.get("menu").equals("" + state) && r.get("settled").equals("true"));
	}

	/** Ends the peer's JVM as a phone is switched off. */
	public void exit() throws Exception
	{
		in.close();
		process.waitFor();
	}

	public void kill()
	{
		process.destroyForcibly();
	}
}
