/*
 * Models one server in a hierarchy of linked servers: it keeps an optional parent id, a set of
 * child ids, license names, backup source and target ids and two sets of peer device ids, all
 * resolved by id through a shared Map of Device objects. collect builds the local device from the
 * license check, the server version and the rows of a database device table. For each parent or
 * child row it fetches that server's configuration over HTTP through getRemoteConfig, whose XML is
 * the format writeRemoteConfig writes. dcSerialize and deserializeField write and read the same
 * element names, while toRmiDevice and the RMI constructor carry the same data across RMI.
 * getRouteTo and printTree walk the links through the shared device map.
 */
package mellevex.dotcom;

import com.erad.rmisubstitute.param.dotcom.RmiDotcomDevice;

import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomSrvToolbox;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

public class DotcomDevice extends EradDevice
{
	//----- .com Device data -----//
	String				m_parent;
	/**
	 * Ids of child devices, resolved through the device map; a set, so a child added twice is kept
	 * once.
	 */
	HashSet<String>		m_children;
	String				m_backupSource;
	String				m_backupTarget;
	/**
	 * Written as McsServers/McsId elements and read back into this set; getEradPeers adds them to
	 * its peer list.
	 */
	HashSet<String>		mediaCreators;
	HashSet<String>		mediaPacsServers;

	ArrayList<String>	m_licenses;

	/**
	 * Per-instance debug text, returned by getDebug and never cleared there.
	 */
	StringBuffer		m_debug = new StringBuffer();
	/**
	 * Shared by every instance; getDebug returns its content and then replaces it with an empty
	 * buffer.
	 */
	static StringBuffer		m_staticDebug = new StringBuffer();

	/**
	 * Leaves every collection and the parent null; dcDeserialize creates the collections before
	 * the base reader fills them, so the methods that use them need that step first.
	 */
	public DotcomDevice()
	{
	}

	/**
	 * Copies the children, licenses and both peer lists into new collections, so later changes on
	 * either side do not reach the other.
	 */
	DotcomDevice( RmiDotcomDevice rmi )
	{
		super( rmi );
		
		m_parent 	= rmi.getParent();
		
		m_children	= new HashSet<String>(rmi.getChildren());
		m_licenses	= new ArrayList<String>(rmi.getLicenses());
		
		m_backupSource = rmi.getBackupSource();
		m_backupTarget = rmi.getBackupTarget();
		
		
		mediaCreators = new HashSet<String>(rmi.getMediaCreatorDevices());
		mediaPacsServers = new HashSet<String>(rmi.getMediaPacsDevices());
		

	}

	/**
	 * Starts with empty collections and no parent or backup ids, so every member can be used at
	 * once.
	 */
	public DotcomDevice( String id )
	{
		super( id );

		m_parent = null;
		m_children = new HashSet<String>();
		m_licenses = new ArrayList<String>();
		m_backupSource = null;
		m_backupTarget = null;
		mediaCreators = new HashSet<String>();
		mediaPacsServers = new HashSet<String>();
	}

	/**
	 * Adds this class's elements after the base fields, each only when set or non-empty, so a
	 * reader must treat a missing element as null or empty, which the reset in dcDeserialize
	 * provides. The element names here must match those checked in deserializeField.
	 */
	@Override
	protected void dcSerialize( DCCompositeField field )
	{
		super.dcSerialize( field );

		if( m_parent != null )
			field.addSubField( new DCStringField( "ParentId", m_parent ));

		if( !m_children.isEmpty() )
		{
			DCCompositeField childFld = new DCCompositeField( "Children" );
			// Order follows the HashSet, so the same children can be written in a different order
			// between runs.
			for( String childId : m_children )
				childFld.addSubField( new DCStringField( "ChildId", childId ));
			field.addSubField( childFld );
		}

		if( !m_licenses.isEmpty() )
		{
			DCCompositeField licFld = new DCCompositeField( "Licenses" );
			for( String lic : m_licenses )
				licFld.addSubField( new DCStringField( "License", lic ));
			field.addSubField( licFld );
		}

		if( m_backupTarget != null )
			field.addSubField( new DCStringField( "BackupTargetId", m_backupTarget ));
			
		if( m_backupSource != null )
			field.addSubField( new DCStringField( "BackupSourceId", m_backupSource ));

		if( !mediaCreators.isEmpty() )
		{
			DCCompositeField mcFld = new DCCompositeField( "McsServers" );
			for( String mcId : mediaCreators )
				mcFld.addSubField( new DCStringField( "McsId", mcId ));
			field.addSubField( mcFld );
		}
		
		if( !mediaPacsServers.isEmpty() )
		{
			DCCompositeField mpFld = new DCCompositeField( "MediaPacsServers" );
			for( String mpId : mediaPacsServers )
				mpFld.addSubField( new DCStringField( "PacsId", mpId ));
			field.addSubField( mpFld );
		}
	}

	/** Initialize all members
	 */
	@Override
	protected void dcDeserialize( DCCompositeField field ) throws DCException
	{
		// deserializeField adds into these collections, so they are replaced with empty ones and
		// the ids cleared before the base reader runs; without this, entries from an earlier state
		// would survive and absent elements would keep old values.
		m_parent = null;
		m_children = new HashSet<String>();
		m_licenses = new ArrayList<String>();
		m_backupSource = null;
		m_backupTarget = null;
		mediaCreators = new HashSet<String>();
		mediaPacsServers = new HashSet<String>();

		super.dcDeserialize( field );
	}

	@Override String getTagName()
	{
		return "DotcomDevice";
	}

	/** Deserialize .com specific config into base device config
	 */
	@Override
	protected boolean deserializeField( DCField fld ) throws DCException
	{
		// Base fields are tried first; only names the base does not claim reach the checks below,
		// and returning false means the name was not handled here.
		if( super.deserializeField( fld ))
			return true;

		else if( "ParentId".equals( fld.getName() ))
			m_parent = getStringFrom( fld );

		else if( "Children".equals( fld.getName() ))
		{
			DCField[] childs = getSubFieldsFrom( fld );
			// A composite with no sub-fields leaves the set empty and still counts as handled.
			if( childs == null ) return true;
			for( int i = 0; i < childs.length; ++i )
			{
				// Any sub-element with another name aborts the whole read.
				if( !"ChildId".equals( childs[i].getName() ))
					throw new DCException( "Invalid field name for Child ID: " + childs[i].getName() );
				m_children.add(getStringFrom( childs[i] ));
			}
		}

		else if( "Licenses".equals( fld.getName() ))
		{
			DCField[] licenses = getSubFieldsFrom( fld );
			if( licenses == null ) return true;
			for( int i = 0; i < licenses.length; ++i )
			{
				if( !"License".equals( licenses[i].getName() ))
					throw new DCException( "Invalid field name for License: " + licenses[i].getName() );
				m_licenses.add(getStringFrom( licenses[i] ));
			}
			return false;
		}
		
		else if( "McsServers".equals( fld.getName() ))
		{
			DCField[] mcsServers = getSubFieldsFrom( fld );
			if( mcsServers == null ) return true;
			for( int i = 0; i < mcsServers.length; ++i )
			{
				if( !"McsId".equals( mcsServers[i].getName() ))
					throw new DCException( "Invalid field name for MCS ID: " + mcsServers[i].getName() );
				mediaCreators.add(getStringFrom( mcsServers[i] ));
			}
		}
		else if( "MediaPacsServers".equals( fld.getName() ))
		{
			DCField[] mediaPacsServers = getSubFieldsFrom( fld );
			if( mediaPacsServers == null ) return true;
			for( int i = 0; i < mediaPacsServers.length; ++i )
			{
				if( !"PacsId".equals( mediaPacsServers[i].getName() ))
					throw new DCException( "Invalid field name for PACS ID: " + mediaPacsServers[i].getName() );
				// The local array hides the field of the same name, hence the explicit this.
				this.mediaPacsServers.add(getStringFrom( mediaPacsServers[i] ));
			}
		}
		
		else if( "BackupSourceId".equals( fld.getName() ))
			m_backupSource = getStringFrom( fld );

		else if( "BackupTargetId".equals( fld.getName() ))
			m_backupTarget = getStringFrom( fld );

		else
			return false;

		return true;
	}

	public String getDebug()
	{
		// A second call shows only static text added since the first, while the instance text
		// keeps growing.
		String result = "static debug: " + m_staticDebug.toString() + "\n\n";
		result += m_debug.toString();
		m_staticDebug = new StringBuffer();
		return result;
	}

	/**
	 * Depth-first walk over parent and child links toward targetId. fromId is the device we came
	 * from, so the walk never goes straight back. Each device stands on the stack while its branches
	 * are walked, so a device met again on the way is a circle; the route itself is pushed only
	 * while unwinding a successful branch, and the starting device (fromId null) is never pushed.
	 * Example: for A -> B -> C started at A, C is pushed first, then B, leaving [C, B] with the next
	 * hop B on top.
	 */
	boolean getRouteTo( String targetId, Map<String,Device> deviceTable, Stack<String> route, String fromId ) throws IMException
	{
		// Check for doubly referenced devices
		if( route.search( m_id ) != -1 )
			throw new IMException( "EXCEPTION_CIRCLE_ON_DOTCOM", true );

		// The target pushes itself only when reached from a neighbour, so routing to oneself gives
		// true with an empty stack.
		if( m_id.equals( targetId ))
		{
			if( fromId != null ) route.push( m_id );
			return true;
		}

		// mark is the index this device holds while its branches run. After a successful branch
		// the route sits above it, so remove(mark) takes out this device alone and the push
		// re-adds it on top as the next hop. For A, B, C: B sees [A, B, C], removes index 1 to get
		// [A, C], pushes to get [A, C, B]; A then removes index 0, leaving [C, B].
		int mark = route.size();
		route.push( m_id );

		// Skipping the device we arrived from stops the walk bouncing between two linked devices;
		// a real loop is caught by the stack check above.
		if( m_parent != null && !m_parent.equals( fromId ))
		{
			Device parentDevice = deviceTable.get( m_parent );
			if( parentDevice == null )
				throw new IMException( "EXCEPTION_PARENT_DEVICE_NOT_FOUND", true );

			if( !(parentDevice instanceof DotcomDevice ))
				throw new IMException( "EXCEPTION_NON_DOTCOM_DEVICE_AS_PARENT", true );

			if( ((DotcomDevice)parentDevice).getRouteTo( targetId, deviceTable, route, m_id ))
			{
				route.remove( mark );
				if( fromId != null ) route.push( m_id );
				return true;
			}
		}

		// A device with no way onward drops its own entry and reports failure.
		if( m_children == null || m_children.isEmpty() )
		{
			route.remove( mark );
			return false;
		}

		for( String childId : m_children )
		{
			if( childId.equals( fromId ))
				continue;

			Device childDevice = deviceTable.get( childId );
			if( childDevice == null )
				throw new IMException( "EXCEPTION_CHILD_DEVICE_NOT_FOUND", true );

			if( !(childDevice instanceof DotcomDevice ))
				throw new IMException( "EXCEPTION_NON_DOTCOM_DEVICE_AS_CHILD", true );

			if( ((DotcomDevice)childDevice).getRouteTo( targetId, deviceTable, route, m_id ))
			{
				route.remove( mark );
				if( fromId != null ) route.push( m_id );
				return true;
			}
		}

		// Every branch failed; a call that returns false leaves the stack as it found it, so only
		// this device's entry needs removing.
		route.remove( mark );
		return false;
	}
	/** Get the route from the current device through the hierarchy of
	 * .com devices to the target device
	 */
	boolean getRouteTo( String targetId, Map<String,Device> deviceTable, Stack<String> route ) throws IMException
	{
		// Starts with no previous device, so this device stays off the route and the stack ends
		// with the first hop on top.
		return getRouteTo( targetId, deviceTable, route, null );
	}

	// Remote Config support
	public static void writeRemoteConfig( Writer out, String deviceId, Map<String,Device> deviceTable ) throws IOException
	{
		// Builds the document getRemoteConfig parses: a DeviceId element and, when a table is
		// given, a DeviceTable with every device's serialized form; with a null table only the id
		// is written.
		DCRoot xml = new DCRoot( "RemoteConfig" );

		xml.addSubField( new DCStringField( "DeviceId", deviceId ));

		if( deviceTable != null )
		{
			DCCompositeField devTable = new DCCompositeField( "DeviceTable" );
			for( Device dev : deviceTable.values() )
			{
				devTable.addSubField( dev.dcSerialize() );
			}
			xml.addSubField( devTable );
		}

		xml.save( out );
	}

	/** Get .com device configuration from a remote .com Server
	 */
	static DotcomDevice getRemoteConfig( String targetHost, Map<String,Device> deviceTable, boolean secure ) throws IOException, SQLException, IMException
	{
		// getHttpPage takes https from the device row's PROTOCOL 'S', the column the secure flag comes from.
		String response = Dotcom.getHttpPage( targetHost, "/dotcom/getconfig.jsp", null, new Properties(), null );
		DCRoot config = null;
		DotcomDevice targetDevice = null;

		String devId = null;

		// Parse the response as XML
		try {
			config = new DCRoot( "RemoteConfig" );
			config.parseFrom( response );

			// The id and the table may come in either order, so the lookup waits until all fields
			// are read.
			for( DCField fld : getSubFieldsFrom( config ))
			{
				if( "DeviceId".equals( fld.getName() ))
					devId = getStringFrom( fld );

				if( "DeviceTable".equals( fld.getName() ))
				{
					DCField[] devList = getSubFieldsFrom( fld );
					if( devList == null ) continue;  // empty device list shouldn't happen
					for( int i = 0; i < devList.length; ++i )
					{
						Device nextDevice = (Device) createDCSerializableObjectFrom( devList[i] );
						// A device already in the table is replaced only by a DotcomDevice, so a
						// plain Device from the remote side never overwrites a known entry.
						if( !deviceTable.containsKey( nextDevice.getId() ))
							deviceTable.put( nextDevice.getId(), nextDevice );
						else if( nextDevice instanceof DotcomDevice )
							deviceTable.put( nextDevice.getId(), nextDevice );
					}
				}
			}

			if( devId == null )
				throw new DCException( "Remote configuration does not contain device ID" );

			// With no entry for devId in the merged table the result is null, which collect treats
			// as failure; an entry of another class fails the cast.
			targetDevice = (DotcomDevice) deviceTable.get( devId );
		}
		catch( DCException expt )
		{
			// Parse errors surface as an IOException subtype that carries the raw response for
			// diagnosis.
			throw new StreamCorruptedException( expt.toString()
				+ "----- Stream from " + targetHost + " ----\n"
				+ response + "\n------------\n" );
		}
		return targetDevice;
	}
	/** Load .com device configuration from the database, and create Device
	 * objects for all known devices.
	 */
	@Override
	boolean collect( String proxy, Map<String, Device> deviceTable ) throws SQLException, IOException, IMException
	{
		// Collect Licenses
			m_licenses.clear();
			// The license list is read from a session for @system after checkLicense has run on
			// it.
			IMSession session = new IMSession( "@system" );
			TabBean.checkLicense( session, true );
			m_licenses.addAll( TabBean.getLicenseList( session ));

		// Collect server versioning
			m_serverVersion.clear();
			// These parts back getVersionParts and isV8.
			m_serverVersion.addAll(Arrays.asList(DicomSrvToolbox.getVersionParts()));

		try( PreparedStatement stmt = IMEnv.getDB().prepareStatement(
			"select ID, TYPE, HOST, HOSTNAME, PORT, AE, PROTOCOL from " + IMEnvBase.getEnv( "TARGETTBL" )))
		{
			ResultSet set = stmt.executeQuery();
			// Interfaces and children are rebuilt on each call, but the parent is only overwritten
			// when a P row appears, so a parent from an earlier collect remains if no such row is
			// found.
			m_interfaces.clear();
			m_children.clear();
			while( set.next() )
			{
				String id 		= set.getString( "ID" );
				String hostIp 	= set.getString( "HOST" );
				String hostName = set.getString( "HOSTNAME" );
				String type 	= set.getString ( "TYPE" );
				String protocol = set.getString( "PROTOCOL" );
				int port 		= set.getInt( "PORT" );

				Device peer		= null;

				// The row ID is passed as the host to fetch configuration from; the row equal to
				// proxy is not fetched and falls through to a plain Device.
				if( "P".equals( type ) && !id.equals( proxy ))
				{
					peer = DotcomDevice.getRemoteConfig( id, deviceTable, "S".equals( protocol ) );
					// A missing remote entry ends collect at once with false, keeping the
					// interfaces added so far.
					if( peer == null ) return false;
					((DotcomDevice)peer).setChild( m_id );
					// Links are set on both sides so getRouteTo can walk up and down from either
					// device.
					m_parent = peer.getId();

				} 
				else if( "C".equals( type ) && !id.equals( proxy ))
				{
					peer = DotcomDevice.getRemoteConfig( id, deviceTable, "S".equals( protocol ) );
					if( peer == null ) return false;
					m_children.add( peer.getId() );
					((DotcomDevice)peer).setParent( m_id );
				} 
				else
				{
					peer = new Device( id );
				}

				// Same merge rule as getRemoteConfig: a DotcomDevice replaces an entry, a plain
				// Device only fills a gap.
				if( !deviceTable.containsKey( peer.getId() ))
					deviceTable.put( peer.getId(), peer );
				else if( peer instanceof DotcomDevice )
					deviceTable.put( peer.getId(), peer );

				boolean isDicom = false;

				// Rows of type D, C or P get a DICOM interface with services from the service
				// table; other types get a plain interface.
				if( "D".equals( type ) || "C".equals( type ) || "P".equals( type ))
					isDicom = true;

				DeviceInterface di = null;
				if( isDicom )
				{
					String ae = set.getString( "AE" );
					// The interface keeps both the row ID and the peer's id, which for P and C
					// rows comes from the remote configuration and may differ.
					di = new DicomInterface( id, peer.getId(), hostName, hostIp, port, ae, protocol );

					try( PreparedStatement stmtSvc = (IMEnv.getDB().prepareStatement(
						"select SERVICE from " + IMEnvBase.getEnv( "DEVSERVTBL" ) + " where DEVICE=?" )))
					{
						stmtSvc.setString( 1, id );
						ResultSet svcSet = stmtSvc.executeQuery();
						while( svcSet.next() )
							((DicomInterface) di).addService( svcSet.getString( "SERVICE" ));
						svcSet.close();
					}
				}
				else
					di = new DeviceInterface( id, peer.getId(), hostName, hostIp, port );

				m_interfaces.add( di );
			}
		}

		return true;
	}
	
	
	public String getParent()
	{
		return m_parent;
	}
	
	public String [] getChildren()
	{
		return m_children.toArray(new String[0]);
	}
	
	public String [] getLicenses()
	{
		return m_licenses.toArray(new String[m_licenses.size()]);
	}
	
	@Override
	public Integer[] getVersionParts()
	{
		return m_serverVersion.toArray(new Integer[m_serverVersion.size()]);
	}

	public boolean isV8()
	{
		// A null or empty version list, or a null first part, gives false.
		try
		{	return m_serverVersion.get(0) == 8;	}
		catch( NullPointerException | IndexOutOfBoundsException npe )
		{	return false;	}
	}
	
	public List<String> getNeighbors()
	{
		// A new list, so getEradPeers can add to it without changing m_children; the parent comes
		// last.
		List<String> neighbors = new Vector<String>(m_children);
		
		if( m_parent != null )
			neighbors.add(m_parent);
		
		return neighbors;
	}
	
	
	// TODO: Generate hash maps of this information on collect and return them from here
	public List<String> getEradPeers() 
	{
		// Ids are appended without removing duplicates, so a device in several roles appears once
		// per role.
		List<String> result = getNeighbors();
		
		if( mediaPacsServers != null )
			result.addAll(mediaPacsServers);
		if( mediaCreators != null )
			result.addAll(mediaCreators);
		if( m_backupSource != null )
			result.add(m_backupSource);
		if( m_backupTarget != null )
			result.add(m_backupTarget);
		
		return result;
	}
	
	/** 
	 * Verify if the passed device is a parent
	 * 
	 * @param deviceId
	 * @return TRUE if the parent device ID matches
	 */
	public boolean isParent( String deviceId )
	{
		// A null id never matches, even when there is no parent.
		return ( deviceId!= null && deviceId.equals(m_parent) );
	}
	
	/**
	 * Verify if passed device is a child
	 * @param childId
	 * @return TRUE if child device's ID matches
	 */
	public boolean isChild( String childId )
	{
		// Null only for an instance from the no-argument constructor that was never deserialized.
		if( m_children == null )
			return false;
		
		return m_children.contains(childId);
	}
	
	public void setParent( String parentId )
	{
		m_parent = parentId;
	}

	public void setChild( String childId )
	{
		m_children.add( childId) ;
	}

	@Override
	public Set<DeviceInterface> getInterfaces() {
		return m_interfaces;
	}
	
	/**
	 * 
	 * @param requireARTV True if only devices that also offer the "ARtv" service are required
	 */
	@Override
	public String [] getQRDevices( boolean requireARTV )
	{
		Vector<String> devices = new Vector<String>();
		
		for(DeviceInterface di : m_interfaces )
		{
			if( !(di instanceof DicomInterface ))
				continue;

			DicomInterface dicomIf = (DicomInterface)di;
			// Only DICOM interfaces offering QR_P count, and with requireARTV they must also offer
			// ARtv; one entry is added per matching interface.
			if( dicomIf.hasService( "QR_P" ))
			{
				if( !requireARTV || dicomIf.hasService("ARtv") )
					devices.add(dicomIf.getDevice());
			}
		}
		
		return devices.toArray(new String[0]);
	}

	/**Get a list of the interfaces on this device that support the passed
	 * service, or an empty list if none are found.
	 */
	@Override
	public DicomInterface[] getInterfacesSupporting( String service )
	{
		Vector<DicomInterface> interfaceList = new Vector<DicomInterface>();

		for(DeviceInterface di : m_interfaces )
		{
			if( !(di instanceof DicomInterface ))
				continue;

			DicomInterface dicomIf = (DicomInterface)di;
			if( dicomIf.hasService( service ))
				interfaceList.add(dicomIf);
		}

		// An empty array, not null, when nothing matches.
		return interfaceList.toArray(new DicomInterface[0]);
	}
	/** Prints a tree of Child references starting from this device.
	 * Each level is indented by three spaces, and the selected device
	 * is marked with '***'.
	 */
	public void printTree( Writer out, Map<String,Device> deviceTable, String markSelected, int indentLevel ) throws IOException, IMException
	{
		// The padding is cut from a fixed run of spaces, so indentLevel times three must not
		// exceed its length or the String constructor throws.
		String padding = new String( "                                                   ".getBytes(),0, indentLevel*3);

		if( markSelected != null ? markSelected.equals(m_id) : false )
			out.write( padding + "*** " + m_id + " ***\n" );
		else
			out.write( padding + m_id + "\n" );

		if( m_children == null || m_children.isEmpty() )
			return;

		// The recursion assumes the child links hold no circle; unlike getRouteTo there is no
		// stack check.
		for(String childId : m_children )
		{
			Device child = deviceTable.get( childId );
			if(child == null ) throw new IMException( "Child device not found" );
			if( !(child instanceof DotcomDevice ))
				throw new IMException( "Non dotcom device set as Child " + childId );
			((DotcomDevice)child).printTree( out, deviceTable, markSelected, indentLevel+1 );
		}

		return;
	}
	
	@Override
	public void print(Writer out) throws IOException
	{
		out.write("DotcomDevice " + m_id + "\n");
		if( !m_interfaces.isEmpty() )
		{
			for(DeviceInterface netInt :m_interfaces )
			{
				out.write(" --> ");
				netInt.print(out);
			}
		}
	}
	
	@Override
	public RmiDotcomDevice toRmiDevice()
	{
		// Mirrors the RMI constructor: common fields through addCommonInfoTo, then parent,
		// children, licenses, backup ids and both peer sets, added into the collections the
		// RmiDotcomDevice already holds.
		RmiDotcomDevice rdd = new RmiDotcomDevice(m_id);
		
		addCommonInfoTo(rdd);
		
		rdd.setParent(m_parent);
		if( m_children != null )
		{
			for( String child : m_children )
				rdd.addChild(child);
		}
		
		rdd.setLicenses(m_licenses);
		rdd.setBackupSource(m_backupSource);
		rdd.setBackupTarget(m_backupTarget);
		rdd.getMediaCreatorDevices().addAll(mediaCreators);
		rdd.getMediaPacsDevices().addAll(mediaPacsServers);
		
		return rdd;
	}

}
