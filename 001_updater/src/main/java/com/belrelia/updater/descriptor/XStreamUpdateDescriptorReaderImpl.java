/*
 * Turns update.xml text into an UpdateDescriptor and back, using one XStream instance that the
 * constructor configures and both public methods share. The constructor sets the driver and limits
 * which types the XML may name. It then adds aliases and converters for the root element, the
 * package field, versions, classes, backup and executables. Reading fills a new UpdateDescriptor
 * passed as root, and elements that match no field are logged and skipped by the wrapped mapper
 * rather than failing the read. Writing marshals through a pretty-printing writer with the same
 * aliases and converters.
 */
package com.belrelia.updater.descriptor;

import com.belrelia.updater.api.Version;
import com.belrelia.updater.descriptor.UpdateDescriptor.Backup;
import com.belrelia.updater.descriptor.UpdateDescriptor.Exclude;
import com.belrelia.updater.descriptor.UpdateDescriptor.Executable;
import com.belrelia.updater.descriptor.UpdateDescriptor.Include;
import com.belrelia.updater.descriptor.UpdateDescriptor.PackageInfo;
import com.belrelia.updater.descriptor.UpdateDescriptor.PackageType;
import com.belrelia.updater.descriptor.UpdateDescriptor.PatternType;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XStreamUpdateDescriptorReaderImpl implements UpdateDescriptorReader
{
    private static final Logger logger = LoggerFactory.getLogger(UpdateDescriptorHandler.class);

	private XStream xstream = null;
	
	/**
	 * Configura os aliases e conversores do descritor de atualização
	 */
	public XStreamUpdateDescriptorReaderImpl() {
		// Using the subclass rather than a plain XStream is what turns unknown tags into a warning
		// instead of an error when reading.
		xstream = new IgnoreUnknownFieldsXStream(new StaxDriver());
		
		// Restringe os tipos que podem ser instanciados a partir do descritor
		xstream.addPermission(NoTypePermission.NONE);
		// NONE first clears all permissions. The later calls add back only null, primitives,
		// String, List, ArrayList and any class under com.belrelia.updater, including subpackages. Any
		// other type named in the XML fails to unmarshal.
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { String.class, List.class, ArrayList.class });
		xstream.allowTypesByWildcard(new String[] { "com.belrelia.updater.**" });
		
		// Maps the root element name application to UpdateDescriptor, so getXml writes
		// <application> as the root.
		xstream.alias("application", UpdateDescriptor.class);
		// Applies to every Version value, such as the descriptor's version, written and read as
		// plain element text.
		xstream.registerConverter(new VersionConverter());
		// package é uma palavra reservada em java
		xstream.aliasField("package", UpdateDescriptor.class, "packageInfo");
		// A null value field name makes every field of Classes an attribute, e.g. <classes
		// tofile="a" todir="b"/>.
		xstream.registerConverter(new ToAttributedValueConverter(UpdateDescriptor.Classes.class, xstream.getMapper(), xstream.getReflectionProvider(), xstream.getConverterLookup(), null));
		xstream.registerConverter(new BackupConverter());
		// Together these two aliases name the executables list element and each of its Executable
		// items, which ExecutableConverter then reads.
		xstream.alias("executables", List.class);
		xstream.alias("executable", UpdateDescriptor.Executable.class);
		xstream.registerConverter(new ExecutableConverter());
	}
	
	@Override
	public UpdateDescriptor getUpdateDescriptor(String xml)
	{
		// Passing an instance as root makes XStream fill it rather than create one, so fields
		// without a matching element keep their initial values; for example, executables stays an
		// empty list.
		return (UpdateDescriptor) xstream.fromXML(xml, new UpdateDescriptor());
	}
	
	@Override
	public String getXml(UpdateDescriptor updateDescriptor)
	{
		StringWriter sw = new StringWriter();
		PrettyPrintWriter pw = new PrettyPrintWriter(sw);
		// Marshalling uses the same aliases and converters as reading, with indentation from
		// PrettyPrintWriter.
		xstream.marshal(updateDescriptor, pw);
		return sw.toString();
	}
	


	
	/**
	 * Ignora tags não existente no objeto UpdateDescriptor
	 *
	 */
	static class IgnoreUnknownFieldsXStream extends XStream
	{
		
	    public IgnoreUnknownFieldsXStream(HierarchicalStreamDriver driver)
	    {
			super(driver);
		}
		
		protected MapperWrapper wrapMapper(MapperWrapper next)
	    {
			return new MapperWrapper(next)
			{
				@Override
				public boolean shouldSerializeMember(Class definedIn, String fieldName)
	                {
					// XStream asks about fieldName with definedIn set to Object.class when an
					// element matches no field of the target class; returning false skips that
					// element, so an unknown <notes> child logs a warning and is dropped. The root
					// name application is excluded so it is never treated as unknown.
					if (definedIn == Object.class && !fieldName.equals("application")) {
						logger.warn("Ignorando tag desconhecida: '" + fieldName + "'.");
						return false;
					}
					return super.shouldSerializeMember(definedIn, fieldName);
				}
			};
		}
	}

	/**
	 * Converte o elemento <backup> do update.xml
	 * 
	 */
	static class BackupConverter implements Converter {

		public boolean canConvert(Class clazz) {
			return clazz.equals(Backup.class);
		}

		public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
			Backup backup = (Backup) value;

			// The enum name is written so that unmarshal can read it back with valueOf.
			writer.addAttribute("patternType", backup.getPatternType().toString());
			
			List<Exclude> excludes = backup.getExcludes();
			List<Include> includes = backup.getIncludes();
			
			// All includes are written before all excludes, each list in its own order; a null or
			// empty list writes no children.
			if (includes != null && !includes.isEmpty()) {
				for (Include include : includes) {
					writer.startNode("include");
					writer.addAttribute("pattern", include.getPattern());
					writer.endNode();
				}
			}
			
			if (excludes != null && !excludes.isEmpty()) {
				for (Exclude exclude : excludes) {
					writer.startNode("exclude");
					writer.addAttribute("pattern", exclude.getPattern());
					writer.endNode();
				}
			}
			
		}
		
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			Backup backup = new Backup();

			String patternType = reader.getAttribute("patternType");
			// A missing attribute gives valueOf a null, and any text other than regex or glob is
			// rejected; either exception leaves fromXML, and validatePackage turns it into an
			// InvalidPackageException.
			backup.setPatternType(PatternType.valueOf(patternType));
			
			// Children other than include and exclude are ignored, but moveUp still runs for each
			// one so the reader stays level; for example, <backup patternType="glob"><include
			// pattern="*.jar"/><note/></backup> gives one include and no excludes.
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				String nodeName = reader.getNodeName();
				// A child without a pattern attribute is still added, with a null pattern.
				String attr = reader.getAttribute("pattern");
				
		    	if (nodeName.equals("include")) {
		    		Include include = new Include();
		    		include.setPattern(attr);
		    		backup.getIncludes().add(include);
		    	} else if (nodeName.equals("exclude")) {
		    		Exclude exclude = new Exclude();
		    		exclude.setPattern(attr);
		    		backup.getExcludes().add(exclude);
		    	}
	    		reader.moveUp();
			}
			
			return backup;
		}
		
		
	}
	
	/**
	 * Converte o elemento <package> do update.xml
	 * 
	 */
	static class PackageConverter implements Converter {

		/**
		 * Maps PackageInfo to the attributes type, allowRollback and dependsOn of its element.
		 */
		public boolean canConvert(Class clazz) {
			return clazz.equals(PackageInfo.class);
		}

		public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
			PackageInfo packageInfo = (PackageInfo) value;
			
			writer.addAttribute("type", packageInfo.getType().toString());
			writer.addAttribute("allowRollback", String.valueOf(packageInfo.getAllowRollback()));
			// dependsOn is written only when set; unmarshal reads an absent attribute back as
			// null.
			if (packageInfo.getDependsOn() != null) {				
				writer.addAttribute("dependsOn", packageInfo.getDependsOn());
			}
			
		}
		
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			PackageInfo packageInfo = new PackageInfo();

			String packageType = reader.getAttribute("type");
			packageInfo.setType(PackageType.valueOf(packageType));
			
			String allowRollback = reader.getAttribute("allowRollback");
			// parseBoolean yields true only for the text true in any case; an absent or other
			// value gives false.
			packageInfo.setAllowRollback(Boolean.parseBoolean(allowRollback));
    		
			String dependsOn = reader.getAttribute("dependsOn");
    		packageInfo.setDependsOn(dependsOn);
			
			return packageInfo;
		}
		
		
	}
	
	/**
	 * Converte a tag <version>
	 *
	 */
	static class VersionConverter implements Converter {

		/*
		 * (non-Javadoc)
		 * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
		 */
		public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
			return clazz.equals(Version.class);
		}

		/*
		 * (non-Javadoc)
		 * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
		 */
		public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
			Version version = (Version) value;

			writer.setValue(version.toString());
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
		 */
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

			// Trimming drops whitespace and line breaks around the version text, so indented XML
			// parses the same as compact XML.
			String value = reader.getValue();
			if (value != null) {
				value = value.trim();
			}
			// Any exception from the Version constructor leaves fromXML and is wrapped by
			// validatePackage.
			return new Version(value);
		}
		
	}

	/**
	 * Maps an Executable to a list of param children, one per parameter.
	 */
	static class ExecutableConverter implements Converter {
		public boolean canConvert(Class clazz) {
			return clazz.equals(Executable.class);
		}

		public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
			Executable executable = (Executable) value;

			List<String> parametros = executable.getParameters();
			
			if (parametros != null && !parametros.isEmpty()) {
				for (String param : parametros) {
					writer.startNode("param");
					writer.setValue(param);
					writer.endNode();
				}
			}
			
		}
		
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			Executable executable = new Executable();

			reader.getAttribute("executable");
			
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				String nodeName = reader.getNodeName();
				
		    	// Only param children become parameters, appended in document order; other
		    	// children are skipped, with moveUp keeping the reader level.
		    	if (nodeName.equals("param")) {
		    		
		    		String value = reader.getValue();
		    		
		    		logger.debug("reader.getValue(): '" + value + "'.");
		    		logger.debug("executable.getParameters(): '" + executable.getParameters() + "'.");
		    		
		    		if (value != null) {
			    		if (executable.getParameters() == null) {
			    			executable.setParameters(new ArrayList<String>());
			    		}

			    		executable.getParameters().add(value);
		    		}
		    	}
	    		reader.moveUp();
			}
			
			return executable;
		}
		
		
	}
}
