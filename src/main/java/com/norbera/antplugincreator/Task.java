package com.norbera.antplugincreator;

import org.apache.tools.ant.BuildException;

/**
 * <code>Task</code> is the base of the plugin's Ant tasks: Ant calls
 * <code>execute()</code>, which runs <code>start()</code> and then
 * <code>end()</code>, whether <code>start()</code> succeeded or not.
 */
public abstract class Task extends org.apache.tools.ant.Task {

    public abstract void start() throws BuildException;

    protected abstract void end() throws BuildException;

    @Override
    public void execute() throws BuildException {
        try {
            start();
        } finally {
            end();
        }
    }
}
