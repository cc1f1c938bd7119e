/*
 * Wraps one Bluetooth stream link to a remote device. An outgoing link is built from a discovered
 * device, given a URL through setServiceRecord, then opened with open; an incoming link wraps an
 * already accepted StreamConnection. Either way, openInput and openOutput must follow once a
 * connection exists. close shuts the output, the input and then the connection, logging each
 * failure and carrying on.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothConnection
{
	public String url;
	public RemoteDevice device;
	public DataInputStream input;
	public DataOutputStream output;
	public StreamConnection connection;
	public int transactionId;

	public BluetoothConnection(RemoteDevice device)
	{
		setDevice(device);
	}

	/**
	 * The device is looked up from the live connection; if that lookup throws, device stays null.
	 */
	public BluetoothConnection(StreamConnection conn)
	{
		connection = conn;
		try
		{
			setDevice(RemoteDevice.getRemoteDevice(conn));
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stores the device, then queries its friendly name (false allows a cached name) or, if that
	 * fails, its address; neither result is kept.
	 */
	public final void setDevice(RemoteDevice rDevice)
	{
		device = rDevice;
		try
		{
			device.getFriendlyName(false);
		}
		catch(IOException e)
		{
			device.getBluetoothAddress();
			e.printStackTrace();
		}
	}

	public final void setServiceRecord(ServiceRecord sRec)
	{
		// Builds a URL with no authentication or encryption and without requiring this side to be
		// master.
		url = sRec.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	}

	/**
	 * Needs url from setServiceRecord first; returns false and leaves connection unchanged on
	 * IOException.
	 */
	public final boolean open()
	{
		try
		{
			connection = (StreamConnection) Connector.open(url);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Needs connection to be set by open or the constructor.
	 */
	public final boolean openInput()
	{
		try
		{
			input = connection.openDataInputStream();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public final boolean openOutput()
	{
		try
		{
			output = connection.openDataOutputStream();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Streams close before the connection. Only the connection field is nulled, and only when its
	 * close succeeds.
	 */
	public final void close()
	{
		if(output != null)
		{
			try
			{
				output.close();
			}
			catch(IOException e)
			{
				System.err.println("ERROR closing stream");
				e.printStackTrace();
			}
		}
		if(input != null)
		{
			try
			{
				input.close();
			}
			catch(IOException e)
			{
				System.err.println("ERROR closing stream");
				e.printStackTrace();
			}
		}
		if(connection != null)
		{
			try
			{
				connection.close();
				connection = null;
			}
			catch(IOException e)
			{
				System.err.println("ERROR closing stream");
				e.printStackTrace();
			}
		}
	}
}
