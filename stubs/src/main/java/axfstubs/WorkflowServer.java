/*
 * Stand-in for the workflow server that holds the human tasks. The real server is not part of this
 * project; this one keeps the tasks of workflow-tasks.properties in memory for the process.
 */
package axfstubs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Tasks by id, each a map of attributes (TASKNUMBER, ASSIGNEDUSER, ASSIGNEDGROUP, ACQUIREDBY,
 * OUTCOME, STATE, PAYLOAD and others), and the members of each group. A user may act on a task
 * assigned to them or to one of their groups.
 */
public class WorkflowServer {

    public static final String DATA_FILE = "workflow-tasks.properties";

    /** A request the server refuses; the message says why. */
    public static class RefusedException extends Exception {
        public RefusedException(String message) {
            super(message);
        }
    }

    private static WorkflowServer instance;

    private final Map<String, Map<String, String>> tasks = new HashMap<String, Map<String, String>>();
    private final Map<String, List<String>> groups = new HashMap<String, List<String>>();

    public static synchronized WorkflowServer getInstance() {
        if (instance == null) {
            reset();
        }
        return instance;
    }

    /** Loads the tasks anew from the data file, dropping every change. */
    public static synchronized void reset() {
        Properties data = new Properties();
        try {
            InputStream in = WorkflowServer.class.getClassLoader().getResourceAsStream(DATA_FILE);
            try {
                data.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DATA_FILE, e);
        }
        WorkflowServer server = new WorkflowServer();
        for (String key : data.stringPropertyNames()) {
            String[] parts = key.split("\\.", 3);
            if (parts[0].equals("group")) {
                server.groups.put(parts[1], Arrays.asList(data.getProperty(key).split(",")));
            } else if (parts[0].equals("task")) {
                Map<String, String> task = server.tasks.get(parts[1]);
                if (task == null) {
                    task = new HashMap<String, String>();
                    server.tasks.put(parts[1], task);
                }
                task.put(parts[2], data.getProperty(key));
            }
        }
        instance = server;
    }

    /** Returns a copy of the task's attributes, or null when there is no such task. */
    public synchronized Map<String, String> getTask(String taskId) {
        Map<String, String> task = tasks.get(taskId);
        return task == null ? null : new HashMap<String, String>(task);
    }

    /**
     * ACQUIRE on an open task of the user's that they don't hold (the acquire itself is refused
     * while another user holds it); RELEASE and UPDATE on one they hold; none otherwise.
     */
    public synchronized List<String> getActions(String user, String taskId) {
        Map<String, String> task = tasks.get(taskId);
        if (task == null || !mayAct(user, task) || "COMPLETED".equals(task.get("STATE"))) {
            return new ArrayList<String>();
        }
        if (user.equalsIgnoreCase(task.get("ACQUIREDBY"))) {
            return new ArrayList<String>(Arrays.asList("RELEASE", "UPDATE"));
        }
        return new ArrayList<String>(Arrays.asList("ACQUIRE"));
    }

    /** The ids of the tasks the user may acquire, in task-number order. */
    public synchronized List<String> getAvailableTaskIds(String user) {
        List<String> ids = new ArrayList<String>();
        for (String id : tasks.keySet()) {
            if (getActions(user, id).contains("ACQUIRE")) {
                ids.add(id);
            }
        }
        Collections.sort(ids, new Comparator<String>() {
            public int compare(String a, String b) {
                return Integer.parseInt(tasks.get(a).get("TASKNUMBER")) - Integer.parseInt(tasks.get(b).get("TASKNUMBER"));
            }
        });
        return ids;
    }

    public synchronized void acquire(String user, String taskId) throws RefusedException {
        Map<String, String> task = tasks.get(taskId);
        if (!getActions(user, taskId).contains("ACQUIRE")) {
            throw new RefusedException("Task " + taskId + " cannot be acquired by " + user + ".");
        }
        String holder = task.get("ACQUIREDBY");
        if (holder != null && holder.length() > 0) {
            throw new RefusedException("ORABPEL-30513: task " + taskId + " is already acquired by " + holder + ".");
        }
        task.put("ACQUIREDBY", user);
    }

    public synchronized void release(String user, String taskId) throws RefusedException {
        held(user, taskId).remove("ACQUIREDBY");
    }

    /** Writes the given attributes (null values left out) and the payload XML. */
    public synchronized void update(String user, String taskId, Map<String, String> attributes, String payload)
        throws RefusedException {
        Map<String, String> task = held(user, taskId);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            if (attribute.getValue() != null) {
                task.put(attribute.getKey(), attribute.getValue());
            }
        }
        task.put("PAYLOAD", payload);
    }

    public synchronized void complete(String user, String taskId, Map<String, String> attributes, String payload,
                                      String outcome) throws RefusedException {
        update(user, taskId, attributes, payload);
        Map<String, String> task = tasks.get(taskId);
        task.put("OUTCOME", outcome);
        task.put("STATE", "COMPLETED");
    }

    private Map<String, String> held(String user, String taskId) throws RefusedException {
        if (!getActions(user, taskId).contains("RELEASE")) {
            throw new RefusedException("Task " + taskId + " is not held by " + user + ".");
        }
        return tasks.get(taskId);
    }

    private boolean mayAct(String user, Map<String, String> task) {
        List<String> members = groups.get(task.get("ASSIGNEDGROUP"));
        return user.equalsIgnoreCase(task.get("ASSIGNEDUSER")) || members != null && members.contains(user);
    }
}
