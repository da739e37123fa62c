/*
 * Stand-in for SystemSetupWriter of bundle com.ti.ccstudio.system.setup, another bundle of the
 * product that is not served anywhere. It writes and reads configuration files in a plain XML of
 * its own:
 *   <configuration>
 *     <connection name="..." description="connections/x.xml"/>
 *     <device name="..." description="devices/y.xml"/>
 *   </configuration>
 * A description path is looked up in the target database directory, then in the user directory. A
 * board or device description holds its part number, its properties and its CPUs:
 *   <device partnum="..."><property name="k" value="v"/><cpu name="..."><property .../></cpu></device>
 */
package com.ti.ccstudio.system.setup;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes and reads configuration files against the target database.
 */
public class SystemSetupWriter {

    private static final String CONNECTION = "connection"; //$NON-NLS-1$
    private static final String DEVICE = "device"; //$NON-NLS-1$
    private static final String CPU = "cpu"; //$NON-NLS-1$
    private static final String PROPERTY = "property"; //$NON-NLS-1$
    private static final String NAME = "name"; //$NON-NLS-1$
    private static final String VALUE = "value"; //$NON-NLS-1$
    private static final String DESCRIPTION = "description"; //$NON-NLS-1$

    /**
     * A connection, board or device of the target database: its name and its description file,
     * relative to the target database directory.
     */
    public static class SetupItem {
        private final String name;
        private final String descriptionFile;

        public SetupItem(String name, String descriptionFile) {
            this.name = name;
            this.descriptionFile = descriptionFile;
        }
    }

    private String installDirectory;

    private String userDirectory;

    /**
     * Sets the target database directory.
     */
    public void setInstallDirectory(String directory) {
        this.installDirectory = directory;
    }

    /**
     * Sets the per-user directory, searched after the target database directory.
     */
    public void setUserDirectory(String directory) {
        this.userDirectory = directory;
    }

    /**
     * Writes a configuration file at path naming the connection and the board or device.
     * 
     * @return null on success, otherwise an error message
     */
    public String createNewConfiguration(String path, SetupItem connection, SetupItem boardOrDevice) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("configuration"); //$NON-NLS-1$
            doc.appendChild(root);

            String[] tags = { CONNECTION, DEVICE };
            SetupItem[] items = { connection, boardOrDevice };
            for (int i = 0; i < items.length; i++) {
                if (items[i] == null) {
                    return "No " + tags[i] + " given"; //$NON-NLS-1$ //$NON-NLS-2$
                }
                if (findDescription(items[i].descriptionFile) == null) {
                    return "Description not found: " + items[i].descriptionFile; //$NON-NLS-1$
                }
                Element element = doc.createElement(tags[i]);
                element.setAttribute(NAME, items[i].name);
                element.setAttribute(DESCRIPTION, items[i].descriptionFile);
                root.appendChild(element);
            }

            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(doc), new StreamResult(new File(path)));
            return null;
        } catch (Exception e) {
            return "Cannot write " + path + ": " + e; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Returns the CPUs of the board or device that the file names. The flag is not used by this
     * stand-in.
     */
    public ArrayList<SystemSetupReader.Cpu> getListOfCpus(String file, boolean flag)
            throws HardwareDbException {
        Element device = firstChild(parse(new File(file)), DEVICE);
        ArrayList<SystemSetupReader.Cpu> cpus = new ArrayList<SystemSetupReader.Cpu>();
        for (Element cpu : children(readDescription(device, file), CPU)) {
            cpus.add(new SystemSetupReader.Cpu(cpu.getAttribute(NAME), device.getAttribute(NAME)));
        }
        return cpus;
    }

    /**
     * Returns one report per problem of the file: no connection, no board or device, a description
     * not found, no CPU.
     */
    public ArrayList<SystemSetupReader.ErrorReport> getErrorMessages(String file)
            throws HardwareDbException {
        Element configuration = parse(new File(file));
        ArrayList<SystemSetupReader.ErrorReport> errors = new ArrayList<SystemSetupReader.ErrorReport>();
        for (String tag : new String[] { CONNECTION, DEVICE }) {
            Element item = firstChild(configuration, tag);
            File description = findDescription(item);
            if (item == null) {
                errors.add(new SystemSetupReader.ErrorReport("No " + tag + " in " + file)); //$NON-NLS-1$ //$NON-NLS-2$
            } else if (description == null) {
                errors.add(new SystemSetupReader.ErrorReport(
                        "Description not found: " + item.getAttribute(DESCRIPTION))); //$NON-NLS-1$
            } else if (DEVICE.equals(tag) && children(parse(description), CPU).isEmpty()) {
                errors.add(new SystemSetupReader.ErrorReport("No CPU in " + description)); //$NON-NLS-1$
            }
        }
        return errors;
    }

    /**
     * Opens the file, read through the description of its board or device.
     */
    public IFlatSystemSetupFile openFlatSystemSetupFile(String file) throws HardwareDbException {
        final Element description = readDescription(firstChild(parse(new File(file)), DEVICE), file);

        return new IFlatSystemSetupFile() {
            public String getPartNumber() {
                return description.getAttribute("partnum"); //$NON-NLS-1$
            }

            public Map<String, String> getDeviceProperties(SystemSetupReader.Cpu cpu) {
                return properties(description);
            }

            public Map<String, String> getCpuProperties(SystemSetupReader.Cpu cpu) {
                for (Element element : children(description, CPU)) {
                    if (element.getAttribute(NAME).equals(cpu.getName())) {
                        return properties(element);
                    }
                }
                return null;
            }
        };
    }

    /**
     * Looks the description up in the target database directory, then in the user directory.
     */
    private File findDescription(String descriptionFile) {
        for (String dir : new String[] { installDirectory, userDirectory }) {
            File file = new File(dir, descriptionFile);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Looks up the description of a connection, board or device element; null when there is none.
     */
    private File findDescription(Element item) {
        return item == null ? null : findDescription(item.getAttribute(DESCRIPTION));
    }

    private Element readDescription(Element item, String file) throws HardwareDbException {
        File description = findDescription(item);
        if (description == null) {
            throw new HardwareDbException("No board or device description for " + file, null); //$NON-NLS-1$
        }
        return parse(description);
    }

    private static Element parse(File file) throws HardwareDbException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getDocumentElement();
        } catch (Exception e) {
            throw new HardwareDbException("Cannot read " + file, e); //$NON-NLS-1$
        }
    }

    private static Map<String, String> properties(Element parent) {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        for (Element property : children(parent, PROPERTY)) {
            properties.put(property.getAttribute(NAME), property.getAttribute(VALUE));
        }
        return properties;
    }

    private static Element firstChild(Element parent, String tag) {
        List<Element> children = children(parent, tag);
        return children.isEmpty() ? null : children.get(0);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(tag)) {
                children.add((Element) n);
            }
        }
        return children;
    }
}
