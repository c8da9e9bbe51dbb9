/*
 * Builds a tree of URL path patterns keyed by the literal text before each pattern's first
 * bracket, and matches concrete paths against that tree. parsePattern turns one pattern into a
 * single-node fragment; insertNode places it with findBestMatch, and may add a new parent holding
 * a shared prefix. findOriginPath walks children before the node's own patterns, so a deeper,
 * longer prefix wins, then confirms with a suffix pre-check and a full regex match. The root is
 * static, so every PrefixTree instance reads and grows the same nodes.
 */
package com.valdanor.pinduoduo.net_adapter;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrefixTree {

    private static final String TAG = "NetAdapter.PrefixTree";

    /**
     * Shared by all instances and never reset here, so each build adds to the nodes of earlier
     * builds.
     */
    private static final PrefixNode root = new PrefixNode();

    /**
     * Compares character by character up to the shorter prefixLength; for "/api/user" and
     * "/api/order" the result is "/api/".
     */
    private String commonPrefix(PrefixNode a, PrefixNode b) {
        int index;
        StringBuilder result = new StringBuilder();
        int minLength = Math.min(a.prefixLength, b.prefixLength);
        for (index = 0; index < minLength; ++index) {
            if (a.prefix.charAt(index) != b.prefix.charAt(index)) {
                break;
            }
            result.append(a.prefix.charAt(index));
        }
        return result.toString();
    }


    public PrefixNode getRoot() {
        return PrefixTree.root;
    }

    /**
     * Example: "/api/(\d+)/info" has its first '(' at 5 and, scanning back from the end, its ')'
     * at 9. That gives prefix "/api/", patternStr "(\d+)" and suffix "/info". Input without a
     * bracket pair, or with an empty pair such as "/a/()", returns null.
     */
    public PrefixNode parsePattern(String inputPathStr) {
        if (TextUtils.isEmpty(inputPathStr)) {
            Logger.e(TAG, "inputPathStr empty");
            return null;
        }

        String patternPath;
        int leftBracketIndex = -1;
        int inputPathStrLength = NullSafeOps.safeStringLength(inputPathStr);
        int rightBracketIndex = inputPathStrLength;

        if (inputPathStrLength <= 2) {
            Logger.e(TAG, "inputPathStr length<=2");
            return null;
        }
        for (int index = 0; index < inputPathStrLength; index++) {
            char c = inputPathStr.charAt(index);
            if (c == '(') {
                leftBracketIndex = index;
                // Scanning from the end finds the last closing bracket of the matching kind;
                // meeting the other kind first, as in "/a/(x)[y]", rejects the input.
                for (int index2 = inputPathStrLength - 1; index2 > index; index2--) {
                    char c2 = inputPathStr.charAt(index2);
                    if (c2 == ')') {
                        rightBracketIndex = index2;
                        break;
                    } else if (c2 == ']') {
                        Logger.e(TAG, "bracket format error");
                        return null;
                    }
                }
                break;
            } else if (c == '[') {
                leftBracketIndex = index;
                for (int index2 = inputPathStrLength - 1; index2 > index; index2--) {
                    char c2 = inputPathStr.charAt(index2);
                    if (c2 == ']') {
                        rightBracketIndex = index2;
                        break;
                    } else if (c2 == ')') {
                        Logger.e(TAG, "bracket format error");
                        return null;
                    }
                }
                break;
            }
        }
        // A right index still equal to the length means no closing bracket was found.
        if (leftBracketIndex == -1 || rightBracketIndex == inputPathStrLength || rightBracketIndex <= leftBracketIndex) {
            Logger.e(TAG, "bracket index Error, leftIndex:" + leftBracketIndex + "rightIndex:" + rightBracketIndex + "inputPathStr:" + inputPathStr);
            return null;
        }

        String prefixStr = "";
        String suffixStr = "";
        if (leftBracketIndex > 0) {
            prefixStr = SafeOperations.safeSubstringRange(inputPathStr, 0, leftBracketIndex);
        }
        // A tail exists only when the closing bracket is not the last character.
        if (rightBracketIndex < inputPathStrLength - 1) {
            String tailStr = SafeOperations.safeSubstringRange(inputPathStr, rightBracketIndex + 1, inputPathStrLength);
            // Only a plain-text tail can be compared with endsWith; a tail with regex syntax is
            // left to the full regex match.
            if (tailStr != null && !Pattern.compile("[\\\\.\\[\\]{}()*+?^$|]").matcher(tailStr).find()) {
                suffixStr = tailStr;
            }
        }
        // A pair with nothing between the brackets leaves patternPath empty, which the length
        // check below rejects.
        if (rightBracketIndex - leftBracketIndex > 1) {
            patternPath = SafeOperations.safeSubstringRange(inputPathStr, leftBracketIndex, rightBracketIndex + 1);
        } else {
            patternPath = "";
        }
        if (NullSafeOps.safeStringLength(patternPath) <= 2) {
            Logger.e(TAG, "patternStr length<=2");
            return null;
        }
        PatternEntity patternEntity = new PatternEntity();
        patternEntity.originStr = inputPathStr;
        patternEntity.suffixStr = suffixStr;
        patternEntity.patternStr = patternPath;

        // children is left as the empty list from PrefixNode's initializer; insertNode relies on
        // that list when this node adopts an existing node.
        PrefixNode inputTreeNode = new PrefixNode();
        inputTreeNode.prefix = prefixStr;
        inputTreeNode.prefixLength = NullSafeOps.safeStringLength(prefixStr);
        inputTreeNode.patternEntities = new LinkedList<>();
        inputTreeNode.patternEntities.add(patternEntity);

        return inputTreeNode;
    }

    public String findOriginPath(String path, PrefixNode treeNode) {
        if ((treeNode == null) || TextUtils.isEmpty(path)) {
            Logger.e(TAG, "input params illegal");
            return null;
        }
        int pathLength = NullSafeOps.safeStringLength(path);
        // The root's empty prefix accepts every path, and any node whose prefix the path lacks
        // prunes its whole subtree.
        if ((pathLength < treeNode.prefixLength) || (!path.startsWith(treeNode.prefix))) {
            return null;
        }
        //进行最大匹配，先查找是否有子匹配
        if (NullSafeOps.safeListSize(treeNode.children) > 0) {
            // Children are tried in list order, and the first non-empty result wins; insertNode's
            // remove-then-append steps therefore change which sibling is searched first.
            Iterator childIterator = NullSafeOps.safeListIterator(treeNode.children);
            while (childIterator.hasNext()) {
                PrefixNode nextNode = (PrefixNode) childIterator.next();
                String findResult = findOriginPath(path, nextNode);
                if (!TextUtils.isEmpty(findResult)) {
                    Logger.d(TAG, "has find max match origin path:" + findResult);
                    return findResult;
                }
            }
        }
        //如果本前缀下有Pattern存在，再生成正则进行查找
        List<PatternEntity> patternEntityList = treeNode.patternEntities;
        if (NullSafeOps.safeListSize(patternEntityList) > 0) {
            Iterator patternIterator = NullSafeOps.safeListIterator(patternEntityList);
            while (patternIterator.hasNext()) {
                PatternEntity patternEntity = (PatternEntity) patternIterator.next();
                //pattern的suffix比较
                if (path.endsWith(patternEntity.suffixStr) && !TextUtils.isEmpty(patternEntity.originStr)) {
                    boolean findMatch = false;
                    try {
                        // The whole original pattern, prefix included, is compiled on every
                        // attempt, and matches() requires the entire path to match. For
                        // "/api/(\d+)/info", "/api/123/info" matches but "/api/123/info/x" does
                        // not. A pattern that fails to compile counts as no match.
                        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(patternEntity.originStr);
                        Matcher matcher = pattern.matcher(path);
                        findMatch = matcher.matches();
                    } catch (Exception e) {
                        Logger.e(TAG, "regex error:");
                    }
                    if (findMatch) {
                        return patternEntity.originStr;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Finds the node where inputTreeNode belongs. An equal prefix returns that node. A node whose
     * prefix extends the input's returns that node, and the input goes above it. If the input
     * extends the node's prefix, the search descends into the children and falls back to the node
     * itself. Unrelated prefixes give null. For example, with root child "/api/user", the input
     * "/api/" passes the root, and the child is returned because "/api/user" starts with "/api/".
     */
    public PrefixNode findBestMatch(PrefixNode inputTreeNode, PrefixNode treeNode) {
        if ((treeNode == null) || (inputTreeNode == null)) {
            Logger.e(TAG, "input node null");
            return null;
        }
        //要插入的node就是当前节点
        if ((treeNode.prefixLength == inputTreeNode.prefixLength) && (TextUtils.equals(treeNode.prefix, inputTreeNode.prefix))) {
            return treeNode;
        }
        //在本节点的下层
        if ((treeNode.prefixLength > inputTreeNode.prefixLength) && (treeNode.prefix.startsWith(inputTreeNode.prefix))) {
            return treeNode;
        }
        //在本节点的上层
        if (inputTreeNode.prefix.startsWith(treeNode.prefix)) {
            if (NullSafeOps.safeListSize(treeNode.children) > 0) {
                Iterator childIterator = NullSafeOps.safeListIterator(treeNode.children);
                while (childIterator.hasNext()) {
                    PrefixNode sonOfTreeNode = (PrefixNode) childIterator.next();
                    PrefixNode bestMatch = findBestMatch(inputTreeNode, sonOfTreeNode);
                    if (bestMatch != null) return bestMatch;
                }
            }
            return treeNode;
        }
        //找不到合适的位置
        return null;

    }

    /**
     * The three branches compare prefix lengths with the best match. An equal length can only mean
     * an equal prefix, because findBestMatch returns a shorter node only when the input extends
     * its prefix.
     */
    public boolean insertNode(PrefixNode inputTreeNode, PrefixNode root) {
        if ((root == null) || (inputTreeNode == null)) {
            Logger.e(TAG, "node null");
            return false;
        }
        PrefixNode bestMatchNode = findBestMatch(inputTreeNode, root);
        if (bestMatchNode == null) {
            Logger.e(TAG, "insertTreeNode fail");
            return false;
        }
        Logger.d(TAG, "inputTreeNode prefix:" + inputTreeNode.prefix + " bestMatchNode prefix:" + bestMatchNode.prefix);
        //找到节点，插入方案
        //1. 直接插入到当前节点
        if (bestMatchNode.prefixLength == inputTreeNode.prefixLength) {
            List<PatternEntity> bestMatchNodePatternDescList = bestMatchNode.patternEntities;
            if (bestMatchNodePatternDescList == null) {
                bestMatchNodePatternDescList = new LinkedList<>();
            }
            if (NullSafeOps.safeListSize(inputTreeNode.patternEntities) > 0) {
                // The input's pattern entities are merged into the existing node, so several
                // patterns can share one prefix.
                bestMatchNodePatternDescList.addAll(inputTreeNode.patternEntities);
            }
            return true;
        } else if (inputTreeNode.prefixLength > bestMatchNode.prefixLength) {
            // 2. 插入到当前节点的其中一个子节点
            PrefixNode maxMatchNode = null;
            String maxCommonPrefix = "";
            if (NullSafeOps.safeListSize(bestMatchNode.children) > 0) {
                Iterator childIterator = NullSafeOps.safeListIterator(bestMatchNode.children);
                while (childIterator.hasNext()) {
                    PrefixNode sonOfBestMatchNode = (PrefixNode) childIterator.next();
                    String sonCommonPrefix = commonPrefix(inputTreeNode, sonOfBestMatchNode);
                    // A child qualifies only if it shares more text than bestMatchNode's own
                    // prefix. With root children ["/api/user/"] and input "/api/order/", the
                    // common prefix "/api/" qualifies, and a new "/api/" node becomes parent of
                    // both.
                    if (NullSafeOps.safeStringLength(sonCommonPrefix) > bestMatchNode.prefixLength) {
                        maxMatchNode = sonOfBestMatchNode;
                        maxCommonPrefix = sonCommonPrefix;
                        break;
                    }
                    // Recorded even for a child that does not qualify, but it is used only
                    // together with maxMatchNode, which is set along with its own prefix at the
                    // break.
                    maxCommonPrefix = sonCommonPrefix;
                }
            }
            if ((maxMatchNode != null) && (!TextUtils.isEmpty(maxCommonPrefix))) {
                PrefixNode fathernode = new PrefixNode();
                fathernode.prefix = maxCommonPrefix;
                fathernode.prefixLength = NullSafeOps.safeStringLength(maxCommonPrefix);
                fathernode.children = new LinkedList<>();
                fathernode.patternEntities = new LinkedList<>();
                fathernode.children.add(inputTreeNode);
                fathernode.children.add(maxMatchNode);
                fathernode.parent = bestMatchNode;
                // The split node replaces maxMatchNode in place, moving it to the end of the
                // children list.
                bestMatchNode.children.remove(maxMatchNode);
                bestMatchNode.children.add(fathernode);
                inputTreeNode.parent = fathernode;
                maxMatchNode.parent = fathernode;
                return true;
            } else {
                // No child shares extra text, so the input becomes a new leaf under the best
                // match.
                bestMatchNode.children.add(inputTreeNode);
                inputTreeNode.parent = bestMatchNode;
                return true;
            }
        } else {
            // 3.插入到当前节点和当前节点父节点之间
            PrefixNode bestMatchParent = bestMatchNode.parent;
            if (bestMatchParent != null) {
                bestMatchParent.children.remove(bestMatchNode);
                bestMatchParent.children.add(inputTreeNode);
                inputTreeNode.parent = bestMatchParent;
                inputTreeNode.children.add(bestMatchNode);
                bestMatchNode.parent = inputTreeNode;
            }
            return true;
        }
    }

    /**
     * originStr is the full pattern used as the regex, and suffixStr is a plain-text tail used as
     * a cheap endsWith filter before the regex.
     */
    public static final class PatternEntity {
        String patternStr = "";
        String suffixStr = "";
        String originStr = "";

        @Override
        public String toString() {
            return "patternStr" + ":" + patternStr + ";" + "suffixStr:" + suffixStr + ";" + "originStr:" + originStr;
        }
    }

    /**
     * prefixLength must equal the length of prefix, because comparisons use it instead of
     * recomputing the length. Each node's prefix extends its parent's prefix.
     */
    public static final class PrefixNode {
        String prefix = "";
        int prefixLength = 0;
        List<PatternEntity> patternEntities = new LinkedList<>();
        PrefixNode parent = null;
        List<PrefixNode> children = new LinkedList<>();

        @Override
        public String toString() {
            // Lists only the child prefixes, each followed by "; ", so printing one node does not
            // recurse into the subtree.
            String childStr = "";
            if (NullSafeOps.safeListSize(this.children) > 0) {
                Iterator childIterator = NullSafeOps.safeListIterator(this.children);
                while (childIterator.hasNext()) {
                    PrefixNode prefixNode = (PrefixNode) childIterator.next();
                    childStr += prefixNode.prefix;
                    childStr = childStr + "; ";
                }
            }
            return "prefix:" + this.prefix + ";\n" + "father:" + (this.parent != null ? this.parent.prefix : "") + ";\n" + "childs:" + childStr + ";\n" + "patternEntityList:" + this.patternEntities.toString();
        }
    }
}
