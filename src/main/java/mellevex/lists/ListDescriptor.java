/*
 * Works out which saved, folder, compound or ad hoc list a request refers to, and records it as a
 * list type, an owner, a name and a bit set of state flags. Callers use a process overload, which
 * resets the state and then tries, in order, a folder parameter, compound lists, a cList_<type> or
 * cList parameter, custom field parameters and finally a saved default file. getFileName then maps
 * the result to a file path. Each compound member is itself a ListDescriptor built through
 * setList, so it loads any compound lists stored in its own saved file.
 */
package mellevex.lists;

import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.jsputil.FolderToolbox;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

public class ListDescriptor {

	/**
	 * Type 0 is the only type for which process also accepts the plain cList parameter; other
	 * types are matched by the numeric suffix of cList_<type> parameters.
	 */
	public final static int LIST_DEFAULT = 0;

	public final static int LIST_USERFILTER = 1;
	public final static int LIST_SCHEDULERPATIENTSFILTER = 2;
	public final static int LIST_SCHEDULERORDERSFILTER = 3;
	public final static int LIST_SCHEDULERFACILITIESFILTER = 4;
	public final static int LIST_SCHEDULERDEVICESFILTER = 5;
	public final static int LIST_SCHEDULERPROCEDURESFILTER = 6;
	public final static int LIST_SCHEDULERINSURERSFILTER = 7;
	public final static int LIST_SCHEDULERREFERRERSFILTER = 8;
	public final static int LIST_SCHEDULERLOGSFILTER = 9;
	public final static int LIST_SCHEDULERICD9FILTER = 10;

	public final static int LIST_TASKS = 11;
	public final static int LIST_SUBJOBS = 12;
	public final static int LIST_JOBS = 13;
	public final static int LIST_DEVICECAT = 14;
	public final static int LIST_PACS_LOG = 15;
	public final static int LIST_DOCTYPE = 16;
	public final static int LIST_LDAPCONFIG = 17;

	// List state flags
	public final static int DEFAULT_STATE = 0;
	/**
	 * Flags are single bits combined with OR, so a list found as a saved default has state
	 * SAVED_STATE|SAVEDDEFAULT_STATE = 1|16 = 17.
	 */
	public final static int SAVED_STATE   = 1 << 0;
	public final static int CUSTOM_STATE  = 1 << 1;
	public final static int FOLDER_STATE  = 1 << 2;
	public final static int COMPOUND_STATE= 1 << 3;
	public final static int SAVEDDEFAULT_STATE= 1 << 4;
	public final static int EXPANDED_STATE= 1 << 5;   // List fields saved for expanded listing

	protected String m_slistName;
	protected String m_slistOwner = null;

	/**
	 * Request parameter whose value gave the list, e.g. cList_3; only the request-based setList
	 * sets it.
	 */
	protected String m_sparamName;

	protected int m_ilistState = DEFAULT_STATE;
	protected int m_ilistType;

	/**
	 * Members of a compound list; they are replaced only when fillCompounds receives non-empty
	 * input.
	 */
	protected List<ListDescriptor>	m_lcompoundLists = new ArrayList<>();

	public ListDescriptor()
	{}

	/**
	 * Sets SAVED_STATE and may load compound members from the list's saved file, so building one
	 * reads the file system.
	 */
	public ListDescriptor( int iListType, String sListOwner, String sListName )
	{
		setList(iListType, sListOwner, sListName );
	}

	// Get accessors
	public int    getState()                { return m_ilistState;     }
	public int    getListType()             { return m_ilistType;      }
	public String getListName()             { return m_slistName;      }
	public String getListOwner()            { return m_slistOwner;     }
	public String getListParameterName()    { return m_sparamName;     }

	// Common set
	private void setList( String sOwner    ,
						  IMRequest r      ,
						  String    sParam ) {
		m_sparamName    = sParam;
		m_ilistType     = LIST_DEFAULT;
		// The type comes from the suffix of the parameter name: cList_3 gives 3, and cList stays
		// LIST_DEFAULT. A non-numeric suffix throws NumberFormatException, which process catches
		// so it can fall through to later checks.
		int iIndex = sParam.indexOf('_');
		if( iIndex > -1 )
			m_ilistType    = Integer.parseInt(sParam.substring(iIndex+1));
		
		String sList  = r.getVal(sParam);
		String sOwner2= sOwner;
		// A value of the form owner/name overrides the given owner, and the other setList splits
		// the name again, so a/b/c ends with owner b and name c.
		if( (iIndex = sList.indexOf('/')) != -1 ) {
			sOwner2 = sList.substring(0,iIndex);
			sList   = sList.substring(iIndex+1);
		}
		setList( m_ilistType, sOwner2, sList );
	}
	
	private void setList( int iType, String sOwner, String sName )
	{
		m_ilistType     = iType;
		
		m_slistOwner    = sOwner;
		int iIdx        = sName.indexOf('/');
		if( iIdx > -1 ) {
			m_slistOwner= sName.substring(0,iIdx);
			sName       = sName.substring(iIdx+1);
		}
		m_slistName     = sName;
		// SAVED_STATE must be set before getFileName below, which returns null unless the list is
		// saved or a folder.
		m_ilistState   |= SAVED_STATE;
		
		// Compound members are loaded from the file only when none came from the request, so
		// compound lists supplied by the request take precedence.
		if( !isStateCompound() ) {
			String sCompound = IMProperties.readValueFromFile(getFileName(), "cCompoundLists");
			if( sCompound != null )
				fillCompounds( new String[]{ sCompound } );
		}
	}
	
	public static int getListTypeFrom( IMRequest r )
	{
		return getListTypeFrom(r, null);
	}
	
	/**
	 * Gets list type from request
	 * @param r HTTP Request
	 * @param sIndexPage index page, or null to take it from the request
	 * @return list type, or -1 if none found
	 */
	public static int getListTypeFrom( IMRequest r, String sIndexPage )
	{
		// The index page defaults to the cIndexPage parameter or, when that is absent, the request
		// URI; a type resolved from it wins over any cList_ parameter.
		if( sIndexPage == null )
			sIndexPage = r.getVal("cIndexPage", r.getRequestURI());
		
		int iType = GenericUserList.getListType(sIndexPage);
		if( iType > -1 )
			return iType;

		// The first parameter named cList_<n> with a numeric n, in the request's parameter order,
		// gives the type; non-numeric suffixes are skipped.
		for( Enumeration en = r.getParameterNames(); en.hasMoreElements(); )
		{
			String sName = (String)en.nextElement();
			if( !sName.startsWith("cList_") ) continue;
			try
			{
			    return Integer.parseInt(sName.substring(6));
			}
			catch( Throwable e ) {}
		}

		return -1;
	}

	/**
	 * Parses parameters for most probable list for current IndexPage
	 * @param sOwner user name to be used
	 * @param r HTTP Request
	 */
	public void process( String sOwner, IMRequest r )
	{
		process( sOwner, r, null );
	}

	/**
	 * Parses parameters for most probable list for specified Index Page
	 * @param sOwner user name to be used
	 * @param r HTTP Request
	 * @param sIndexPage filename with path prefix
	 */
	public void process( String sOwner, IMRequest r, String sIndexPage )
	{
		process( getListTypeFrom(r, sIndexPage), sOwner, r );
	}

	/**
	 * Parses parameters for most probable list for specified list type
	 * @param iListType list type
	 * @param sOwner user name to be used
	 * @param r HTTP Request
	 */
	public void process( int iListType, String sOwner, IMRequest r )
	{
		// Type and state are reset on each call, but name, owner and compound members keep their
		// values until overwritten below; a negative type leaves the state at DEFAULT_STATE.
		m_ilistType = iListType;
		m_ilistState= DEFAULT_STATE;
		if( iListType < 0 )
			return;

		// set current owner
		if( sOwner == null )
		{
			IMSession session = r.getSession();
			if( session != null )
				sOwner = session.regID;
		}

		// check for folder
		if( r.exist("cFolder") ) {
			// A folder replaces all other flags and ends resolution; its value is owner/name or
			// just name, with the current owner as default.
			m_ilistState= FOLDER_STATE;

			String sFolder  = r.getVal("cFolder");
			m_slistOwner    = sOwner;
			int iIndex      = sFolder.indexOf('/');
			if( iIndex > -1 ) {
				m_slistOwner= sFolder.substring(0,iIndex);
				sFolder     = sFolder.substring(iIndex+1);
			}
			m_slistName     = sFolder;

			return;
		}

		// New compound list - check first
		m_slistOwner = sOwner;
		// Compound members take the current type and owner, so both must be set before this call;
		// if any are found, the list itself is resolved with the first member's owner.
		fillCompounds(r.getVals("cCompoundLists"));
		if( isStateCompound() )    // Set list as first compound
			sOwner = m_lcompoundLists.get(0).getListOwner();

		// Try list_<type> first
		if( r.exist("cList_"+iListType) )
		{
			try
			{
			    // On success this returns with SAVED_STATE set, which also keeps the saved default
			    // search below from running.
			    setList( sOwner, r, "cList_"+iListType );
			    return;
			}
			catch( NumberFormatException e ) {}
		}
		if( iListType == LIST_DEFAULT ) {
			if( r.exist("cList") )
			{
				try
				{
				    setList( sOwner, r, "cList" );
				    return;
				}
				catch( NumberFormatException e ) {}
			}
		}

		// Now try custom filled list
		if( r.exist("cFields") ) {
			// Field parameters mean an ad hoc list, assumed to be the expanded listing;
			// CUSTOM_STATE suppresses the saved default lookup.
			m_ilistState |= CUSTOM_STATE;
			m_ilistState |= EXPANDED_STATE;   // assume expanded listing type state
		}
		if(	r.exist("cCompoundLists") )
			m_ilistState |= CUSTOM_STATE;

		// Finally look for a saved default: user, then group, then system
		if( !isStateCustom() && !isStateFolder() && !isStateSaved() ) {
			// Saved defaults are searched in the order user, group (owner #<group>), system (owner
			// @system), and the first existing file wins; for example, with no user file but a
			// file for group g, the owner becomes #g.
			String sGrp = IMAdminToolbox.getUserGroup(sOwner);

			if( new File(GenericUserList.getListFileName(iListType, sOwner, "default")).exists() ) {
				setList( iListType, sOwner, "default");
				m_ilistState |= SAVEDDEFAULT_STATE;
			}
			else if( sGrp != null && new File(GenericUserList.getListFileName(iListType, "#"+sGrp, "default")).exists() ) {
				setList( iListType, "#"+sGrp, "default");
				m_ilistState |= SAVEDDEFAULT_STATE;
			}
			else
			if( new File(GenericUserList.getListFileName(iListType, 
							"@system", "default")).exists() ) {
				setList( iListType, "@system", "default");
				m_ilistState |= SAVEDDEFAULT_STATE;
			}
		}
	}

	// Fill compounds
	private void fillCompounds( String[] saCompounds )
	{
		// Null input, an empty array or an empty first element leaves the current members and
		// flags untouched.
		if( saCompounds == null || saCompounds.length == 0 || saCompounds[0] == null || saCompounds[0].length() == 0 )
			return;

		m_lcompoundLists.clear();
		for(int i = 0; i < saCompounds.length; ++i ) {
			// Each element may hold several list names separated by newlines, and each name may
			// carry its own owner/ prefix.
			StringTokenizer strtok = new StringTokenizer(saCompounds[i], "\n");
			while( strtok.hasMoreTokens() )
				m_lcompoundLists.add(new ListDescriptor(m_ilistType, m_slistOwner, strtok.nextToken()) );
		}
		// Input that yields no tokens, such as newlines only, leaves the list empty and logs a
		// debug trace instead of setting COMPOUND_STATE.
		if( m_lcompoundLists.size() > 0 )
			m_ilistState |= COMPOUND_STATE;
		else {
			Helper.DEBUG("ListDescriptor.fillCompoundLists", "lost lists");
			Helper.debugTrace();
		}
	}

	// Access methods
	/** returns filename of saved list */
	public String getFileName()
	{
		// The folder case is checked first because a folder's state holds only FOLDER_STATE;
		// custom and default lists have no file and give null.
		if( isStateFolder() )
			return FolderToolbox.getFolder(m_slistOwner, m_slistName) + "/default.rec";
		else
		if( isStateSaved() )
			return GenericUserList.getListFileName(m_ilistType, m_slistOwner, m_slistName);

		return null;
	}

	public List<ListDescriptor> getCompLists() { return m_lcompoundLists; }
	/**
	 * True only when no flag at all is set.
	 */
	public boolean isStateDefault() 	{ return m_ilistState == DEFAULT_STATE; }
	public boolean isStateSaved() 	{ return (m_ilistState & SAVED_STATE)	> 0; }
	public boolean isStateCompound(){ return (m_ilistState & COMPOUND_STATE)> 0; }
	public boolean isStateFolder() 	{ return (m_ilistState & FOLDER_STATE)	> 0; }
	public boolean isStateCustom() 	{ return (m_ilistState & CUSTOM_STATE)	> 0; }

	public boolean isStateExpanded(){return (m_ilistState & EXPANDED_STATE)	> 0; }
	public boolean isStateSavedDefault(){  return (m_ilistState & SAVEDDEFAULT_STATE) > 0; }

	/**
	 * A compound list built from the request rather than loaded from a saved list or a saved
	 * default.
	 */
	public boolean isStateNewCompound(){ return isStateCompound() && !isStateSaved() && !isStateSavedDefault(); }

	public String toString()
	{
		StringBuffer sb = new StringBuffer("ListDescriptor(");

		sb.append("listState="   + m_ilistState);
		sb.append(", listType="  + m_ilistType);
		sb.append(", listName="  + m_slistName);
		sb.append(", listOwner=" + m_slistOwner);
		sb.append(", paramName=" + m_sparamName);
		sb.append(", compLists=" + Helper.toString(m_lcompoundLists));
		sb.append(")");
		
		return sb.toString();
	}
}
