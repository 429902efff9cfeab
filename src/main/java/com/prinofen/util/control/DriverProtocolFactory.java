package com.prinofen.util.control;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

public class DriverProtocolFactory {
	private static final Category log = Category.getInstance(DriverProtocolFactory.class);

	private static final String DEVICE_CONFIGURATION_FILE = "DC.properties";

	private final static int MAXDRIVER = 15;
	private final static int MAXPROTOCOL = 15;
	private final static int MAXPARAM = 15;
	/**
	 * Count of filled slots in the parallel driver arrays. Index i in DriverStringList,
	 * DriverArray and ConnectParamList describes the same driver.
	 */
	private static int DriverCurrentSize = 0;
	/**
	 * Count of filled slots in ProtocolStringList and ProtocolArray, which are kept index-aligned.
	 */
	private static int ProtCurrentSize = 0;
	private static final String TAGBEGINDRIVER = "[BEGINDRIVER]";
	private static final String TAGENDDRIVER = "[ENDDRIVER]";
	private static final String TAGBEGINPROT = "[BEGINPROTOCOL]";
	private static final String TAGENDPROT = "[ENDPROTOCOL]";
	// tableau de drivers
	private static final String[] DriverStringList = new String[MAXDRIVER];
	private static final String[] ProtocolStringList = new String[MAXPROTOCOL];
	private static final String[][] ConnectParamList = new String[MAXDRIVER][MAXPARAM];

	private static final IDriver[] DriverArray = new IDriver[MAXDRIVER];
	private static final IProtocol[] ProtocolArray = new IProtocol[MAXPROTOCOL];
	// si les protocoles et driver ont ŽtŽ intialisŽs
	private static boolean FactoryInitialized = false;

	/**
	 * Add a Driver (for the factory)
	 *
	 * @param Driver
	 *            Driver to add
	 * @param DriverReference
	 *            a name use for reference
	 */
	public static void AddDriver(IDriver Driver, String DriverReference, String[] sParam) throws DriverException {
		if (DriverCurrentSize >= MAXDRIVER)
			throw new DriverException("Factory :Too much Driver");

		// FindDriver throws when no match is found. The registration in the catch block relies on
		// that exception.
		try {
			FindDriver(Driver.getClass().getName());
			throw new DriverException("Factory :Driver already defined");
		} catch (Exception e) {
			DriverArray[DriverCurrentSize] = Driver;
			DriverStringList[DriverCurrentSize] = DriverReference;
			// The caller's array is stored as is, not copied.
			ConnectParamList[DriverCurrentSize] = sParam;
			if (sParam != null && sParam[0] != null)
				Driver.setDriverParameters(sParam[0]);
			DriverCurrentSize++;
		}
	}

	/**
	 * Ajout d'un protocol (pour la factory)
	 *
	 * @param Prot
	 *            Protocol a ajouter
	 * @param ProtocolReference
	 *            a name use for reference
	 */
	public static void AddProtocol(IProtocol Prot, String ProtocolReference) throws DriverException {
		if (ProtCurrentSize >= MAXPROTOCOL)
			throw new DriverException("Factory :Too much Protocol");

		try {
			FindProtocol(Prot.getClass().getName());
			throw new DriverException("Factory :Protocol already defined");
		} catch (Exception e) {
			ProtocolArray[ProtCurrentSize] = Prot;
			ProtocolStringList[ProtCurrentSize] = ProtocolReference;
			ProtCurrentSize++;
		}
	}

	/**
	 * Parses the driver block of the configuration buffer.
	 *
	 * @param sBuffer
	 *            configuration file content
	 */
	public static void DriverParser(String sBuffer) {
		/**
		 * Decoupage dans la chaine des blocs [BEGINDRIVER] [ENDDRIVER] puis de
		 * ses lignes
		 */
		sBuffer = subBuf(sBuffer, TAGBEGINDRIVER, TAGENDDRIVER);

		StringTokenizer stk = new StringTokenizer(sBuffer, "\r\n");
		while (stk.hasMoreTokens()) {
			String sLine = stk.nextToken(); // ligne (singulier)
			try {
				// A line with fewer than two tokens throws NoSuchElementException. That exception
				// is not caught here.
				StringTokenizer stkLigne = new StringTokenizer(sLine);

				String sDriverReference = stkLigne.nextToken(); // le 1er
				// element de la ligne
				// est le nom de
				// reference du
				// driver
				String sClassDriver = stkLigne.nextToken(); // le 2eme element
				// est la classe
				// exŽcutable
				IDriver Driver = (IDriver) Class.forName(sClassDriver).newInstance();

				String[] sParam = new String[MAXPARAM]; // les param suivant
				// seront
				// des param de
				// connect
				int iTok = 0;
				// A line holds the reference, then the class, then at most MAXPARAM (15)
				// parameters. A 16th parameter overruns sParam.
				while (stkLigne.hasMoreTokens()) {
					sParam[iTok++] = stkLigne.nextToken();
				}
				// The parser always passes a non-null array here; sParam[0] is null when the line
				// has no parameters, and the driver then keeps its default.
				AddDriver(Driver, sDriverReference, sParam);
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				// A class missing or not instantiable leaves its line out; the next lines are read.
				log.error("Driver not loaded: " + sLine + " : " + e);
			}
		}
	}

	/**
	 * Tries to find the driver reference in the list of drivers.
	 *
	 * @param DriverReference
	 *            to find
	 *
	 * @return index of the driver
	 */
	private static int FindDriver(String DriverReference) throws DriverException {
		// This scans every slot up to MAXDRIVER, not only the filled ones. The null check skips
		// the empty tail.
		for (int i = 0; i < DriverStringList.length; i++)
			if (DriverStringList[i] != null && DriverStringList[i].equals(DriverReference))
				return i;
		throw new DriverException(DriverException.NOT_SUPPORTED);
	}

	/**
	 * Tries to find the protocol reference in the list of protocols.
	 *
	 * @param ProtocolReference
	 *            to find
	 * @return index of the protocol
	 */
	private static int FindProtocol(String ProtocolReference) throws DriverException {
		for (int i = 0; i < ProtocolStringList.length; i++)
			if (ProtocolStringList[i] != null && ProtocolStringList[i].equals(ProtocolReference))
				return i;
		throw new DriverException(DriverException.NOT_SUPPORTED);
	}

	/**
	 * get the list of defined connect parameters
	 *
	 * @return an array of connect parameters lines.
	 */
	public static String[] getConnectParamList(String sDriverReference) {
		if (!FactoryInitialized)
			InitDefaultFactory();

		// The result is a copy of the array, always MAXPARAM long. Unused trailing entries are
		// null.
		return (String[]) ConnectParamList[FindDriver(sDriverReference)].clone();
	}

	/**
	 *
	 * get a Driver (reference is supplied by StringList ) .
	 *
	 * @param DriverReference
	 *            reference string
	 * @return Driver object ( implements IDriver)
	 */
	public static IDriver getDriver(String DriverReference) throws DriverException {
		try {
			if (!FactoryInitialized)
				InitDefaultFactory();

			return DriverArray[FindDriver(DriverReference)];
		} catch (DriverException e) {
			// Only NOT_SUPPORTED is rethrown with the reference in its message. Any other status
			// makes the method return null.
			if (e.getStatus() == DriverException.NOT_SUPPORTED)
				throw new DriverException("Driver not found exception :" + DriverReference);
		}
		return null;
	}

	/**
	 * get the list of strings references for drivers
	 *
	 * @return list of driver's references.
	 */
	public static String[] getDriverList() {
		if (!FactoryInitialized)
			InitDefaultFactory();

		// The copy keeps callers from changing the table. It is always MAXDRIVER long and has null
		// entries past the last registered driver.
		return (String[]) DriverStringList.clone();
	}

	/**
	 * On retourne le protocol correspondant a la string passer en parametre
	 *
	 * @param ProtocolReference
	 *            reference string
	 * @return Protocol Object ( implements IProtocol)
	 */
	public static IProtocol getProtocol(String ProtocolReference) throws DriverException {
		if (!FactoryInitialized)
			InitDefaultFactory();

		// This returns the shared instance, so every caller gets the same object.
		return ProtocolArray[FindProtocol(ProtocolReference)];
	}

	/**
	 * On retourne un nouveau protocol cree a partir du protocol correspondant a
	 * la string passer en parametre
	 *
	 * @param ProtocolReference
	 *            reference string
	 * @return Protocol Object ( implements IProtocol)
	 */
	public static IProtocol getNewProtocol(String ProtocolReference) throws DriverException {
		try {
			// This builds a fresh object of the registered protocol's class. That class needs an
			// accessible no-argument constructor. The shared instance in ProtocolArray is not
			// returned.
			return (IProtocol) getProtocol(ProtocolReference).getClass().newInstance();
		} catch (InstantiationException e) {
			throw new DriverException("Class :" + ProtocolReference + " InstantiationException");
		} catch (IllegalAccessException e) {
			throw new DriverException("Class :" + ProtocolReference + " IllegalAccessException");
		}
	}

	/**
	 * get the list of strings references for protocols
	 *
	 * @return list of protocole's references.
	 */
	public static String[] getProtocolList() {
		if (!FactoryInitialized)
			InitDefaultFactory();

		// The copy is always MAXPROTOCOL long, with null entries after the last registered
		// protocol.
		return (String[]) ProtocolStringList.clone();
	}

	/**
	 * Initializes the factory from the default configuration file.
	 */
	public static void InitDefaultFactory() {
		InitFactory(new File(DEVICE_CONFIGURATION_FILE));
	}

	/**
	 * Initializes the factory from the given configuration file.
	 *
	 * @param fileConfig
	 *            configuration file
	 */
	public static synchronized void InitFactory(File fileConfig) {
		// The getters test the flag without the lock. This second test, under the lock, keeps the
		// file from being parsed twice.
		if (FactoryInitialized)
			return;
		try {
			// Characters are decoded with the platform default charset.
			FileReader DriverList = new FileReader(fileConfig);
			char[] sBuffer = new char[136000];
			// A single read of at most 136000 chars. Unfilled slots stay '\0' and end up in the
			// string, after the last block.
			DriverList.read(sBuffer, 0, sBuffer.length);
			String fileBuffer = new String(sBuffer);
			/**
			 * Analyse de la table des drivers
			 */
			DriverParser(fileBuffer);

			/**
			 * Analyse de la table des protocoles
			 */
			ProtocolParser(fileBuffer);

			// The flag is set only after both parsers return. A failure in either leaves the
			// factory uninitialised, so the next call tries again.
			FactoryInitialized = true;
			return;
		} catch (IOException e) {
			throw new RuntimeException("DRIVER CONFIGURATION FILE : " + fileConfig.getName() + " Bad Format");
		}
	}

	/**
	 * Parses the protocol block of the configuration buffer.
	 *
	 * @param sBuffer
	 *            configuration file content
	 */
	public static void ProtocolParser(String sBuffer) {
		/**
		 * Decoupage dans la chaine des blocs [BEGINPROTOCOL] [ENDPROTOCOL] puis
		 * de ses lignes
		 */
		sBuffer = subBuf(sBuffer, TAGBEGINPROT, TAGENDPROT);

		StringTokenizer stk = new StringTokenizer(sBuffer, "\r\n");
		while (stk.hasMoreTokens()) {
			String sLine = stk.nextToken(); // Ligne (singulier)
			try {
				StringTokenizer stkLine = new StringTokenizer(sLine);
				String sProtocolReference = stkLine.nextToken(); // le 1er
				// element de la
				// ligne est le
				// nom de
				// reference du
				// protocol
				String sClassProtocol = stkLine.nextToken(); // le 2eme element
				// est la classe
				// exŽcutable
				IProtocol Prot = (IProtocol) Class.forName(sClassProtocol).newInstance();
				AddProtocol(Prot, sProtocolReference);
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				// A class missing or not instantiable leaves its line out; the next lines are read.
				log.error("Protocol not loaded: " + sLine + " : " + e);
			}
		}
	}

	/**
	 * Extracts the text between the start tag and the stop tag.
	 *
	 * @param sBuffer
	 * @param StartTag
	 * @param StopTag
	 * @return String
	 * @throws DriverException
	 *             if the start tag is missing
	 */
	private static String subBuf(String sBuffer, String StartTag, String StopTag) {
		int iDebutIndex = sBuffer.indexOf(StartTag);

		if (iDebutIndex == -1) {
			throw new DriverException("BAD DRIVER CONFIGURATION FILE");
		} else {
			// The extra 1 skips the single character after the start tag, normally the line break.
			// For "[BEGINDRIVER]\nA B" the tag is at 0, so the text starts at 0 + 13 + 1 = 14. If
			// the stop tag is absent, everything after the start tag is kept.
			iDebutIndex += StartTag.length() + 1;

			sBuffer = sBuffer.substring(iDebutIndex);
			int iFinIndex = sBuffer.indexOf(StopTag);
			if (iFinIndex != -1)
				sBuffer = sBuffer.substring(0, iFinIndex);
		}
		return sBuffer;
	}
}
