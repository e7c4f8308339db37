/*
 * Holds the parsed contents of a package's update.xml. It adds package, install and backup
 * settings to the vendor, id and version that UpdateDescriptorHandler reads through the
 * ApplicationVersion base type. XStreamUpdateDescriptorReaderImpl fills an instance from XML and
 * writes it back; the handler then validates it and resolves the root directory from updateClass
 * or rootPath. Nested static classes model the sub-elements, and the list fields start as empty
 * ArrayLists so converters can append to them directly.
 */
package com.belrelia.updater.descriptor;

import com.belrelia.updater.api.ApplicationVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpdateDescriptor extends ApplicationVersion implements Serializable
{
	private static final long serialVersionUID = 5118659739034455535L;
	
	// Nome do descritor de update, deve estar nesse formato sempre!
	public static final String DESCRIPTOR_NAME = "update.xml";
	
	/**
	 * Tipo do update (full ou partial)
	 */
	public enum PackageType { partial, full }
	
	/**
	 * Tipo do padrão de inclusão/exclusão
	 */
	public enum PatternType { regex, glob }

	/**
	 * Fully qualified class name; when non-empty, the handler instantiates it with Class.forName
	 * and takes the root directory from it instead of rootPath.
	 */
	private String updateClass;
	private String customUpdateClass;
	/**
	 * Used only when updateClass is null or empty, and then required; the handler checks that it
	 * names an existing directory and returns its canonical form.
	 */
	private String rootPath;
	private String versionFormat;
	private Classes classes;
	private Backup backup;
	private PackageInfo packageInfo;
	private List<Executable> executables = new ArrayList<Executable>();
	
	
	public String getVersionFormat()
	{
		return this.versionFormat;
	}
	
	public void setVersionFormat(String versionFormat)
	{
		this.versionFormat = versionFormat;
	}
	

	public Backup getBackup()
	{
		return this.backup;
	}
	
	public void setBackup(Backup backup)
	{
		this.backup = backup;
	}
	
	public String getUpdateClass()
	{
		return updateClass;
	}
	
	public void setUpdateClass(String updateClass)
	{
		this.updateClass = updateClass;
	}
	

	public String getRootPath()
	{
		return rootPath;
	}
	
	public void setRootPath(String rootPath)
	{
		this.rootPath = rootPath;
	}
	
	public Classes getClasses()
	{
		return this.classes;
	}
	
	public void setClasses(Classes classesDest)
	{
		this.classes = classesDest;
	}
	
	public String getCustomUpdateClass()
	{
		return this.customUpdateClass;
	}
	
	public void setCustomUpdateClass(String customTasksClass)
	{
		this.customUpdateClass = customTasksClass;
	}
	
	public PackageInfo getPackageInfo()
	{
		return this.packageInfo;
	}
	
	public void setPackageInfo(PackageInfo packageInfo)
	{
		this.packageInfo = packageInfo;
	}
	
	public List<Executable> getExecutables()
	{
		return this.executables;
	}
	
	public void setExecutables(List<Executable> executables)
	{
		this.executables = executables;
	}
	
	
	public static class PackageInfo implements Serializable
	{
		
		private static final long serialVersionUID = 5142076334566305003L;
		
		private PackageType type;
		private boolean allowRollback;
		/**
		 * Version text that a partial package builds on; the handler parses it trimmed and rejects
		 * it when it is newer than the descriptor's own version.
		 */
		private String dependsOn;
		
		public PackageType getType()
		{
			return this.type;
		}
		
		public void setType(PackageType type)
		{
			this.type = type;
		}
		
		public boolean getAllowRollback()
		{
			return this.allowRollback;
		}
		
		public void setAllowRollback(boolean allowRollback)
		{
			this.allowRollback = allowRollback;
		}
		
		public String getDependsOn()
		{
			return this.dependsOn;
		}
		
		public void setDependsOn(String dependsOn)
		{
			this.dependsOn = dependsOn;
		}
	}
	
	
	public static class Classes implements Serializable
	{
		
		private static final long serialVersionUID = 2196931745409383381L;
		private String tofile;
		private String todir;
		
		public Classes(){}
		
		/**
		 * The first argument is stored as tofile and the second as todir.
		 */
		public Classes(String from, String to)
		{
			this.todir = to;
			this.tofile = from;
		}

		public String getTofile()
		{
			return this.tofile;
		}
		
		public void setTofile(String tofile)
		{
			this.tofile = tofile;
		}
		
		public String getTodir()
		{
			return this.todir;
		}
		
		public void setTodir(String todir)
		{
			this.todir = todir;
		}
	}
	
	
	/**
	 * Built and written only by BackupConverter, which keeps patternType as an attribute and each
	 * pattern as an include or exclude child.
	 */
	public static class Backup implements Serializable
	{
		
		private static final long serialVersionUID = 4897097942141391957L;
		
		private PatternType patternType = null;
		private List<Include> includes = new ArrayList<Include>();
		private List<Exclude> excludes = new ArrayList<Exclude>();
		
		
		public List<Exclude> getExcludes()
		{
			return this.excludes;
		}
		
		public void setExcludes(List<Exclude> excludes)
		{
			this.excludes = excludes;
		}
		
		public List<Include> getIncludes()
		{
			return this.includes;
		}
		
		public void setIncludes(List<Include> include)
		{
			this.includes = include;
		}
		
		public PatternType getPatternType()
		{
			return this.patternType;
		}
		
		public void setPatternType(PatternType patternType)
		{
			this.patternType = patternType;
		}
		
	}
	
	
	public static class Include extends FilterPattern
	{
		private static final long serialVersionUID = 4987912358596654534L;
	}
	
	
	public static class Exclude extends FilterPattern
	{
		private static final long serialVersionUID = -9021031387943665945L;
	}
	
	
	/**
	 * Package-private base; Include and Exclude add no fields, so only their type tells
	 * BackupConverter which child element a pattern belongs to.
	 */
	static class FilterPattern implements Serializable
	{
		private static final long serialVersionUID = -4730451289771766249L;
		
		private String pattern = null;
		
		public String getPattern()
		{
			return this.pattern;
		}
		
		public void setPattern(String name)
		{
			this.pattern = name;
		}
		
	}
	
	/**
	 * Each parameter is the text of one param child, kept in document order by
	 * ExecutableConverter.
	 */
	public static class Executable implements Serializable
	{

		private static final long serialVersionUID = -5349303820219586124L;
		
		private List<String> parameters = new ArrayList<String>();

		public List<String> getParameters()
		{
			return parameters;
		}
		
		public void setParameters(List<String> parameters)
		{
			this.parameters = parameters;
		}
	}
	
}
