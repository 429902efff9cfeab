package com.prinofen.namespace;

import com.prinofen.vars.VarInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import org.apache.log4j.Category;

/**
 * Symbol table of the controller variables, read from the file <code>namespace.dat</code> of the
 * working directory: one variable per line, in the '|'-separated form of VarInfo.readData.
 */
public class NameSpace {
	private final static Category cat = Category.getInstance(NameSpace.class.getName());

	/** Name of the symbol file, in the working directory. */
	private static final String FILE_NAME = "namespace.dat";

	/** Variable name -> VarInfo. */
	private Hashtable vars = new Hashtable();

	/**
	 * Creates an empty name space; init reads the file.
	 */
	public NameSpace() {
	}

	/**
	 * Reads the symbol file; blank lines are skipped.
	 * @throws IOException if the file cannot be read
	 */
	public void init() throws IOException {
		// The file is read into a new table that replaces the old one only at the end. A read that
		// fails keeps the previous variables, and readers never see a half-read table.
		Hashtable table = new Hashtable();
		BufferedReader reader = new BufferedReader(new FileReader(FILE_NAME));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				VarInfo var = new VarInfo();
				// Each line gets its own reader, so readData cannot consume the next line.
				var.readData(new BufferedReader(new StringReader(line)));
				// For a duplicate name the later line wins.
				table.put(var.getName(), var);
			}
		} finally {
			reader.close();
		}
		vars = table;
		if (cat.isDebugEnabled()) {
			cat.debug(vars.size() + " variables read from " + FILE_NAME);
		}
	}

	/**
	 * @return variable name -> VarInfo
	 */
	public Hashtable getVars() {
		// This is the live table, not a copy.
		return vars;
	}
}
