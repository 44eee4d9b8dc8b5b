package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Accepts tasks added to an element after it was built (e.g. by the editor), so they join the
 * element's existing task queue. Built components carry it as client property "AddTaskAcceptor".
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractTaskAcceptor {
    protected final Element ownerElement;
    protected final String taskTagName;

    public AbstractTaskAcceptor(IStyledElementContext context, Element ownerElement, String taskTagName) {
        this.ownerElement = ownerElement;
        this.taskTagName = taskTagName;
    }

    /** Makes a task element, already a child of the owner element, take effect. */
    public abstract void processNewTask(Element taskElement);

    /**
     * Appends a task element (of the acceptor's task tag) to the owner element, importing it
     * from another document if needed, and processes it.
     *
     * @return the appended element, or null when the tag name does not match
     */
    public Element addTask(Element task) {
        if (!taskTagName.equals(task.getTagName())) {
            return null;
        }
        Node n = task.getOwnerDocument() == ownerElement.getOwnerDocument() ? task
                : ownerElement.getOwnerDocument().importNode(task, true);
        ownerElement.appendChild(n);
        processNewTask((Element) n);
        return (Element) n;
    }
}
