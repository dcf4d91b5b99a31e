/*
 * Reads a model's config.xml from a storage folder into a Config and caches it in a static map
 * keyed by model id. loadConfig must run before getConfig, findConfig or getHelpInfo can return
 * anything for that id. Root attributes are copied onto the Config, the help element becomes its
 * inner markup as text, and each dvid element under notify becomes a DvidInfo with a parsed
 * condition.
 */
package com.garrevan.view.container;

import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.domain.Config;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.helper.ActionParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigManager {

	private static final String TAG = "a";
	/**
	 * Created by the first loadConfig call; while it is null, every lookup returns null.
	 */
	private static Map<String, Config> configs;

	public static Config getConfig(String modeId) {
		if (configs == null) {
			return null;
		}
		return configs.get(modeId);
	}

	/**
	 * Differs from getConfig only in returning null for a null id instead of querying the map's
	 * null key, which loadConfig would fill if called with a null id.
	 */
	public static Config findConfig(String modeId) {
		if (configs == null || modeId == null) {
			return null;
		}
		return configs.get(modeId);
	}

	/**
	 * 型号的帮助信息，没有时为null
	 */
	public static String getHelpInfo(String modeId) {
		Config config = findConfig(modeId);
		return config == null ? null : config.getHelp();
	}

	/**
	 * Serializes the whole element, child markup included, then keeps only the text between the
	 * end of the opening help tag and the last closing tag, trimmed. Searching for "<help" first
	 * skips any XML declaration the transformer writes. Example: output ending in "<help> Press
	 * <b>A</b> </help>" yields "Press <b>A</b>".
	 */
	private static String getHelpText(Node node) {
		String help = "";

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			// 将获取的help内容转换成String类型
			TransformerFactory.newInstance().newTransformer()
					.transform(new DOMSource(node), new StreamResult(os));
		} catch (Exception e) {
			LogUtils.logWarn(TAG, e.getMessage());
		}
		help = os.toString();
		// 去除help标签
		help = help.substring(help.indexOf(">", help.indexOf("<help")) + 1,
				help.lastIndexOf("</help>")).trim();
		return help;
	}

	/**
	 * Each feature is set on its own, so one the parser does not recognize is logged and the
	 * others still apply.
	 */
	private static void setFeatureIfSupported(DocumentBuilderFactory factory,
			String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
			LogUtils.logWarn(TAG, e.getMessage());
		}
	}

	/**
	 * Only direct dvid element children count. Every attribute is copied by name and value, and
	 * the condition is parsed from the dvid element itself.
	 */
	private static void loadDvids(Config config, Node node) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node item = children.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				String name = item.getNodeName();
				if (name.equals("dvid")) {
					NamedNodeMap attributes = item.getAttributes();
					if (attributes != null) {
						DvidInfo dvidInfo = new DvidInfo();
						Node attribute = null;
						for (int j = 0; j < attributes.getLength(); j++) {
							attribute = attributes.item(j);
							dvidInfo.setAttribute(attribute.getNodeName(),
									attribute.getNodeValue());
						}
						dvidInfo.setCondition(ActionParser.parseCondition(
								item, null));
						config.addDvid(dvidInfo);
					}
				}
			}
		}
	}

	/**
	 * Returns true only when the root element is config and the Config has been stored, replacing
	 * any earlier entry for modeId. A missing file, another root name or any parse exception gives
	 * false. The finally block closes the stream on every path, including the early return.
	 */
	public static boolean loadConfig(String modeId, String folder) {
		if (configs == null) {
			configs = new HashMap<String, Config>();
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External general and parameter entities, external DTD loading and entity expansion are
		// turned off, so parsing reads only config.xml itself.
		setFeatureIfSupported(factory,
				"http://xml.org/sax/features/external-general-entities", false);
		setFeatureIfSupported(factory,
				"http://xml.org/sax/features/external-parameter-entities", false);
		setFeatureIfSupported(factory,
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);
		factory.setExpandEntityReferences(false);
		InputStream in = null;
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			in = ImageStorageUtils.openImageStream(folder, "config.xml");
			if (in == null) {
				LogUtils.logWarn(TAG, "Device config xml load fail.");
				return false;
			}
			Document doc = builder.parse(in);
			Element root = doc.getDocumentElement();
			if (root.getNodeName().equals("config")) {
				Config config = new Config();
				NamedNodeMap attributes = root.getAttributes();
				Node attribute = null;
				for (int i = 0; i < attributes.getLength(); i++) {
					attribute = attributes.item(i);
					config.setAttribute(attribute.getNodeName(),
							attribute.getNodeValue());
				}
				NodeList rootChildren = root.getChildNodes();
				// Only direct help and notify children are read. A second help overwrites the
				// first, while each notify adds its dvids.
				for (int i = 0; i < rootChildren.getLength(); i++) {
					Node item = rootChildren.item(i);
					if (item.getNodeType() == Node.ELEMENT_NODE) {
						String name = item.getNodeName();
						if (name.equals("help")) {
							config.setHelp(getHelpText(item));
						} else if (name.equals("notify")) {
							loadDvids(config, item);
						}
					}
				}
				configs.put(modeId, config);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

}
