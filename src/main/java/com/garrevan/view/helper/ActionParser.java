/*
 * Builds an in-memory tree of conditions, actions, listeners and dvid entries from parsed XML DOM
 * nodes. parseCondition is the core: it walks element children, recurses into if/elseIf/else
 * branches and hands every other element to parseAction. parseAction finds the action class by
 * reflection and, for kinds with nested content, calls back into parseCondition and
 * findCallbackCondition. The caller's actions list is passed down unchanged through every level,
 * so asynchronous and variable actions found at any depth are collected into that one shared list.
 */
package com.garrevan.view.helper;

import com.garrevan.base.util.LogUtils;
import com.garrevan.view.action.AppointAction;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.action.DatabaseOperAction;
import com.garrevan.view.action.HttpRequestAction;
import com.garrevan.view.action.SendAction;
import com.garrevan.view.action.SendIRAction;
import com.garrevan.view.action.TaskAction;
import com.garrevan.view.action.TimerAction;
import com.garrevan.view.action.WeatherAction;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.domain.Listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActionParser {
    public static final String TAG = "f";

    /**
     * Turns the element name into a class name by upper-casing its first character and appending
     * the suffix; for example, "httpRequest" with "Action" becomes HttpRequestAction in the given
     * package. className must be non-empty, because charAt(0) is read. A missing class is logged
     * and reported as null rather than thrown.
     */
    public static Class<?> loadClass(String pkgName, String className, String suffix) {
        StringBuilder bs = new StringBuilder(className);
        bs.replace(0, 1, String.valueOf(bs.charAt(0)).toUpperCase(Locale.getDefault()));
        bs.append(suffix);

        Class<?> clazz = null;
        try {
            clazz = Class.forName(pkgName + "." + bs.toString());
        } catch (ClassNotFoundException e) {
            LogUtils.logWarn(TAG, bs.toString() + "在" + pkgName + "下未找到");
            clazz = null;
        }
        return clazz;
    }

    /**
     * Only the first "callback" element child is parsed; any later callback siblings are ignored.
     * Returns null when there is none.
     */
    private static Condition findCallbackCondition(Node node, List<BaseAction> actions) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (child.getNodeName().equals("callback")) {
                    return parseCondition(child, actions);
                }
            }
        }
        return null;
    }

    /**
     * Splits the children into groups: consecutive action elements share one plain Condition, and
     * each if/elseIf/else child becomes its own Condition. A control child resets the current
     * group, so actions after it open a new one. For example, <a/><b/> gives one group that is
     * returned directly, while <a/><if/><b/> gives three entries wrapped in a new Condition via
     * setConditions. Returns null when no element children qualify.
     */
    public static Condition parseCondition(Node node, List<BaseAction> actions) {
        NodeList children = node.getChildNodes();
        ArrayList<Condition> conditionList = null;
        Condition condition = null;
        // Ends up true when the last counted child was a control element. Together with a list
        // size of 1, this marks the case where all children were plain actions.
        boolean isControlAction = true;
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String name = child.getNodeName();
                if (name.equals("if") || name.equals("elseIf") || name.equals("else")) { //如果是if判断语句
                    NamedNodeMap nnm = child.getAttributes();
                    // The branch body is parsed recursively with the same actions list. The result
                    // may be null for an empty branch, and it is still appended to the list below.
                    Condition c = parseCondition(child, actions);
                    if (c != null) {
                        c.setType(child.getNodeName());
                    }

                    if (nnm != null) {
                        Node nc = nnm.getNamedItem("condition");
                        if (nc != null && c != null) {
                            c.setCondition(nc.getNodeValue());
                        }
                        isControlAction = true;
                    }
                    if (conditionList == null) {
                        conditionList = new ArrayList<Condition>();
                    }
                    conditionList.add(c);
                    condition = null;
                } else if (name.equals("callback")) {
                    // Callback children are skipped here because the owning action reads them
                    // separately through findCallbackCondition.
                    continue;
                } else {
                    // A new group is created lazily on the first action after the start or after a
                    // control element. Later actions are added to that same group until the next
                    // control element.
                    if (condition == null) {
                        condition = new Condition();
                        if (conditionList == null) {
                            conditionList = new ArrayList<Condition>();
                        }
                        conditionList.add(condition);
                    }
                    BaseAction action = parseAction(child, actions);
                    if (action != null) {
                        condition.addAction(action);
                    }
                    isControlAction = false;
                }
            }
        }
        if (conditionList == null || conditionList.size() == 0) {
            return null;
        } else if (conditionList.size() == 1 && !isControlAction) {
            return conditionList.get(0);
        } else if (conditionList.size() > 0) {
            Condition c = new Condition();
            c.setConditions(conditionList);
            return c;
        }
        return null;
    }

    /**
     * Returns null unless the node itself is a "listener" element. The type defaults to "click"
     * when the element has no attributes or no type attribute, and the element's children become
     * its condition.
     */
    public static Listener parseListener(Node node, List<BaseAction> actions) {
        Listener listener = null;
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            if (node.getNodeName().equals("listener")) {
                NamedNodeMap attrs = node.getAttributes();
                listener = new Listener();
                if (attrs != null && attrs.getLength() != 0) {
                    Node type = attrs.getNamedItem("type");
                    listener.setType(type != null ? type.getNodeValue() : "click");
                    Node bind = attrs.getNamedItem("bind");
                    if (bind != null) {
                        listener.setBind(bind.getNodeValue());
                    }
                } else {
                    listener.setType("click");
                }

                Condition condition = parseCondition(node, actions);
                listener.setCondition(condition);
            }
        }
        return listener;
    }

    /**
     * Applies the same per-listener rules as parseListener to each "listener" child, in document
     * order. Returns null instead of an empty list when there are none.
     */
    public static ArrayList<Listener> parseListeners(Node node, List<BaseAction> actions) {
        NodeList children = node.getChildNodes();
        ArrayList<Listener> listeners = new ArrayList<Listener>();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (child.getNodeName().equals("listener")) {
                    NamedNodeMap attrs = child.getAttributes();
                    Listener listener = new Listener();
                    if (attrs != null && attrs.getLength() != 0) {
                        Node type = attrs.getNamedItem("type");
                        listener.setType(type != null ? type.getNodeValue() : "click");

                        Node bind = attrs.getNamedItem("bind");
                        if (bind != null) {
                            listener.setBind(bind.getNodeValue());
                        }
                    } else {
                        listener.setType("click");
                    }

                    Condition condition = parseCondition(child, actions);
                    listener.setCondition(condition);
                    listeners.add(listener);
                }
            }
        }
        if (listeners.size() == 0) {
            return null;
        } else {
            return listeners;
        }
    }

    /**
     * The element name selects the action class, so <timer> maps to TimerAction. Instantiation
     * needs a public no-argument constructor, and any failure is logged and yields null. Only
     * timer, task, httpRequest, databaseOper, weather, var and appoint actions are appended to the
     * shared actions list; send, sendIR and every other kind are returned without being added.
     */
    private static BaseAction parseAction(Node node, List<BaseAction> actions) {
        NamedNodeMap nnm = node.getAttributes();
        BaseAction action = null;
        /* 利用java反射机制，根据节点名称加载特定的动作处理类，并将其实例化 */
        Class<?> clazz = loadClass("com.garrevan.view.action", node.getNodeName(), "Action");
        if (clazz != null) {
            try {
                action = (BaseAction) clazz.newInstance();
            } catch (Exception e) {
                LogUtils.logWarn(TAG, e.getMessage());
            }
        }
        if (action == null) {
            return null;
        }

        // Nested content is parsed before the action is added to the list. As a result, collected
        // actions inside a timer or task body appear in the list ahead of the timer or task
        // itself.
        if (node.getNodeName().equals("send")) {
            ((SendAction) action).setCondition(parseCondition(node, actions));
        } else if (node.getNodeName().equals("sendIR")) {
            ((SendIRAction) action).setCondition(parseCondition(node, actions));
        } else if (node.getNodeName().equals("timer")) {
            TimerAction timerAction = (TimerAction) action;
            timerAction.setCondition(parseCondition(node, actions));
            timerAction.setEndCondition(findCallbackCondition(node, actions));

            if (actions != null) {
                actions.add(action);
            }
        } else if (node.getNodeName().equals("task")) {
            TaskAction taskAction = (TaskAction) action;
            taskAction.setCondition(parseCondition(node, actions));
            taskAction.setEndCondition(findCallbackCondition(node, actions));

            if (actions != null) {
                actions.add(action);
            }
        } else if (node.getNodeName().equals("httpRequest")) {
            HttpRequestAction httpRequestAction = (HttpRequestAction) action;
            httpRequestAction.setCallbackCondition(findCallbackCondition(node, actions));
            if (actions != null) {
                actions.add(action);
            }
        } else if (node.getNodeName().equals("databaseOper")) {
            DatabaseOperAction databaseOperAction = (DatabaseOperAction) action;
            databaseOperAction.setCallbackCondition(findCallbackCondition(node, actions));
            if (actions != null) {
                actions.add(action);
            }
        } else if (node.getNodeName().equals("weather")) {
            WeatherAction weatherAction = (WeatherAction) action;
            weatherAction.setCallback(findCallbackCondition(node, actions));
            if (actions != null) {
                actions.add(action);
            }
        } else if (node.getNodeName().equals("var")) {
            if (actions != null) {
                actions.add(action);
            }
        } else if (node.getNodeName().equals("appoint")) {
            AppointAction appointAction = (AppointAction) action;
            // For appoint, the callback child is used as the action's main condition rather than
            // as a separate end condition.
            appointAction.setCondition(findCallbackCondition(node, actions));
            if (actions != null) {
                actions.add(action);
            }
        }

        // Attributes are copied after all child parsing, so every attribute of the element reaches
        // setAttribute by its own name.
        for (int j = 0; j < nnm.getLength(); j++) {
            Node attr = nnm.item(j);
            action.setAttribute(attr.getNodeName(), attr.getNodeValue());
        }

        return action;
    }

    /**
     * Each "dvid" child becomes a DvidInfo built from all of its attributes, its child condition
     * and a reference back to the container. Entries are keyed by getDvid(), so a later dvid with
     * the same key replaces an earlier one. Returns null when no dvid child exists.
     */
    public static Map<String, DvidInfo> parseDvids(Node node, XmlContainer container,
                                                   List<BaseAction> actions) {
        NodeList children = node.getChildNodes();
        Map<String, DvidInfo> dvids = null;
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (child.getNodeName().equals("dvid")) {
                    NamedNodeMap nnm = child.getAttributes();
                    if (nnm != null) {
                        DvidInfo dvidInfo = new DvidInfo();
                        for (int j = 0; j < nnm.getLength(); j++) {
                            Node attr = nnm.item(j);
                            dvidInfo.setAttribute(attr.getNodeName(), attr.getNodeValue());
                        }
                        dvidInfo.setCondition(parseCondition(child, actions));
                        dvidInfo.setXmlContainer(container);
                        if (dvids == null) {
                            dvids = new HashMap<String, DvidInfo>();
                        }
                        dvids.put(dvidInfo.getDvid(), dvidInfo);
                    }
                }
            }
        }
        return dvids;
    }
}
