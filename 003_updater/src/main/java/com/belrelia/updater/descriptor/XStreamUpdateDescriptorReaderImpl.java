/*
 * Converts update descriptors between XML and UpdateDescriptor objects with one XStream instance
 * that the constructor configures and every read and write then shares. The root element
 * application maps to UpdateDescriptor. Custom converters shape versions, backup include/exclude
 * lists and executable parameters, and the Classes type is written as attributes. Reading fills a
 * fresh UpdateDescriptor, writing pretty-prints the object back to XML, and unknown elements met
 * while reading are logged and skipped instead of failing the parse.
 */
package com.belrelia.updater.descriptor;

import com.belrelia.updater.api.Version;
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

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XStreamUpdateDescriptorReaderImpl implements UpdateDescriptorReader
{
    private static final Logger logger = LoggerFactory.getLogger(UpdateDescriptorHandler.class);
    private XStream xstream;

    public XStreamUpdateDescriptorReaderImpl()
    {
        // StaxDriver parses and writes through the StAX API, and the subclass wraps the mapper so
        // that unknown tags are skipped.
        xstream = new IgnoreUnknownFieldsXStream(new StaxDriver());

        // Default security denies every type not explicitly allowed, so the next two lines allow
        // Version and every class in the descriptor package and its subpackages (the ** wildcard);
        // without them fromXML would reject the descriptor's own types.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypes(new Class[] { Version.class });
        xstream.allowTypesByWildcard(new String[] { UpdateDescriptor.class.getPackage().getName() + ".**" });

        xstream.alias("application", UpdateDescriptor.class);


        xstream.registerConverter(new VersionConverter());
        // The packageInfo field is read from and written as an element named package.
        xstream.aliasField("package", UpdateDescriptor.class, "packageInfo");
        // Passing null as the value field makes every field of Classes an attribute of its
        // element, with no text content.
        xstream.registerConverter(new ToAttributedValueConverter(UpdateDescriptor.Classes.class, xstream.getMapper(), xstream.getReflectionProvider(), xstream.getConverterLookup(), null));
        xstream.registerConverter(new BackupConverter());

        // An executables element is built as a List holding the executable entries that
        // ExecutableConverter creates.
        xstream.alias("executables",List.class);
        xstream.alias("executable", UpdateDescriptor.Executable.class);
        xstream.registerConverter(new ExecutableConverter());
    }


    @Override
    public UpdateDescriptor getUpdateDescriptor(String xml)
    {
        // Passing a new UpdateDescriptor as the root makes XStream fill that instance instead of
        // creating the root object itself.
        final UpdateDescriptor updateDescriptor = (UpdateDescriptor) xstream.fromXML(xml, new UpdateDescriptor());

        return updateDescriptor;
    }

    @Override
    public String getXml(UpdateDescriptor updateDescriptor) {
        StringWriter sw = new StringWriter();
        // PrettyPrintWriter indents nested elements, so the output is readable by people as well
        // as parsers.
        PrettyPrintWriter pw = new PrettyPrintWriter(sw);

        xstream.marshal(updateDescriptor, pw);

        return sw.toString();
    }

    /**
     * Esta implementação do XStream ignora quaisquer tagas desconhecidas.
     */
    static class IgnoreUnknownFieldsXStream extends XStream
    {
        public IgnoreUnknownFieldsXStream(HierarchicalStreamDriver driver)
        {
            super(driver);
        }


        /**
         * XStream asks the mapper with definedIn set to Object.class when an element names no
         * field of the target class, and returning false makes it skip that element and its
         * children. The root name application is exempt so it still goes through normal mapping.
         * Example: an unknown notes element inside application logs a warning, and the rest of the
         * descriptor still loads.
         */
        @Override
        protected MapperWrapper wrapMapper(MapperWrapper next)
        {
            return new MapperWrapper(next) {
                @Override
                public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                    if (definedIn == Object.class && !fieldName.equals("application")) {
                        logger.warn("Ignorando tag desconhecida: '" + fieldName + "'.");
                        return false;
                    } else {
                        return super.shouldSerializeMember(definedIn, fieldName);
                    }
                }
            };
        }
    }

    /**
     * Writes a Backup as a patternType attribute plus include and exclude child elements, each
     * carrying its value in a pattern attribute.
     */
    static class BackupConverter implements Converter {

        @Override
        public boolean canConvert(Class clazz) {
            return clazz.equals(UpdateDescriptor.Backup.class);
        }

        @Override
        public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
            UpdateDescriptor.Backup b = (UpdateDescriptor.Backup) value;
            writer.addAttribute("patternType", b.getPatternType().toString());

            final List<UpdateDescriptor.Exclude> excludes = b.getExcludes();
            final List<UpdateDescriptor.Include> includes = b.getIncludes();

            // All includes are written before all excludes, so any interleaving of include and
            // exclude elements in the source is not kept.
            if ((includes != null) && (!includes.isEmpty())) {
                for (UpdateDescriptor.Include include  : includes)
                {
                    writer.startNode("include");
                    writer.addAttribute("pattern", include.getPattern());
                    writer.endNode();
                }
            }

            if((excludes != null) && (!excludes.isEmpty())) {
                for (UpdateDescriptor.Exclude exclude : excludes) {
                    writer.startNode("exclude");
                    writer.addAttribute("pattern", exclude.getPattern());
                    writer.endNode();
                }
            }
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            UpdateDescriptor.Backup backup = new UpdateDescriptor.Backup();

            String patternType = reader.getAttribute("patternType");
            // Enum.valueOf needs the exact constant name: a missing attribute raises
            // NullPointerException and an unknown name raises IllegalArgumentException, and either
            // one aborts the whole read.
            backup.setPatternType(UpdateDescriptor.PatternType.valueOf(patternType));

            // Each moveDown is paired with a moveUp, including for children that are neither
            // include nor exclude, which are skipped; without the moveUp the reader would stay
            // inside the child.
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                String nodeName = reader.getNodeName();
                String attr = reader.getAttribute("pattern");

                if(nodeName.equals("include")) {

                    UpdateDescriptor.Include include = new UpdateDescriptor.Include();
                    include.setPattern(attr);
                    backup.getIncludes().add(include);

                } else if(nodeName.equals("exclude")) {

                    UpdateDescriptor.Exclude exclude = new UpdateDescriptor.Exclude();
                    exclude.setPattern(attr);
                    backup.getExcludes().add(exclude);
                }

                reader.moveUp();
            }

            return backup;

        }

    }

    static class PackageConverter implements Converter {

        @Override
        public boolean canConvert(Class clazz) {
            return clazz.equals(UpdateDescriptor.PackageInfo.class);
        }

        @Override
        public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
            UpdateDescriptor.PackageInfo packageInfo = (UpdateDescriptor.PackageInfo) value;
            writer.addAttribute("type", packageInfo.getType().toString());
            writer.addAttribute("allowRollback", String.valueOf(packageInfo.getAllowRollback()));
            if(packageInfo.getDependsOn() != null) {
                writer.addAttribute("dependsOn", packageInfo.getDependsOn());
            }
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            UpdateDescriptor.PackageInfo packageInfo = new UpdateDescriptor.PackageInfo();

            String packageType = reader.getAttribute("type");
            packageInfo.setType(UpdateDescriptor.PackageType.valueOf(packageType));

            String allowRollback = reader.getAttribute("allowRollback");
            packageInfo.setAllowRollback(Boolean.parseBoolean(allowRollback));

            String dependsOn = reader.getAttribute("dependsOn");
            packageInfo.setDependsOn(dependsOn);

            return packageInfo;
        }
    }

    /**
     * Stores a Version as the text of its element, using toString when writing and the Version
     * string constructor when reading.
     */
    static class VersionConverter implements Converter
    {


        @Override
        public boolean canConvert(Class clazz) {
            return clazz.equals(Version.class);
        }

        @Override
        public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
            Version version = (Version) value;

            writer.setValue(version.toString());
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            String value = reader.getValue();

            // Trimming drops the indentation and line breaks that a pretty-printed file puts
            // around the text, so a newline and spaces around 1.2.0 leave just 1.2.0. A null value
            // reaches the constructor unchanged.
            if(value != null) {
                value = value.trim();
            }

            Version version = new Version(value);

            return version;
        }
    }

    static class ExecutableConverter implements Converter
    {
        @Override
        public boolean canConvert(Class clazz) {
            return clazz.equals(UpdateDescriptor.Executable.class);
        }

        @Override
        public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
            // Each parameter is written as a child element named param holding the parameter as
            // text.
            UpdateDescriptor.Executable executable = (UpdateDescriptor.Executable) value;

            List<String> parametros = executable.getParameters();
            if((parametros != null) && (!parametros.isEmpty())){
                for(String param : parametros){
                    writer.startNode("param");
                    writer.setValue(param);
                    writer.endNode();
                }
            }

        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            UpdateDescriptor.Executable executable = new UpdateDescriptor.Executable();

            reader.getAttribute("executable");

            // Only param children add parameters, and any other child is entered and left with no
            // effect. The list is created on the first non-null value, so with no param children
            // getParameters keeps whatever a new Executable holds.
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                String nodeName = reader.getNodeName();
                if(nodeName.equals("param")) {
                    String value = reader.getValue();
                    logger.debug("reader.getValue(): '" + value + "'.");
                    logger.debug("executable.getParameters(): '" + executable.getParameters() + "'.");
                    if(value != null) {
                        if(executable.getParameters() == null) {
                            executable.setParameters(new ArrayList<>());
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
