/*
 * Node of the path trie built by Common.buildTrieNode: children follow object keys, arrayChildren
 * follow array positions, and outputKeys names the results whose path ends here, so one node can
 * both yield a value and lead to deeper paths.
 */
package com.github.dalsavan.jex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrieNode {
    private Map<String, TrieNode> children = new HashMap<>();
    private Map<Integer, TrieNode> arrayChildren = new HashMap<>();
    private List<String> outputKeys = new ArrayList<>();

    public Map<String, TrieNode> getChildren() {
        return children;
    }

    public Map<Integer, TrieNode> getArrayChildren() {
        return arrayChildren;
    }

    public List<String> getOutputKeys() {
        return outputKeys;
    }

    public void setChildren(Map<String, TrieNode> children) {
        this.children = children;
    }

    public void setArrayChildren(Map<Integer, TrieNode> arrayChildren) {
        this.arrayChildren = arrayChildren;
    }

    public void setOutputKeys(List<String> outputKeys) {
        this.outputKeys = outputKeys;
    }
}
