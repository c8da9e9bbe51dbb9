package com.valdanor.pinduoduo.minos.v2;

/**
 * Both methods use -1 as the "not available" value rather than null or an exception.
 */
public interface TaskReader {
    /**
     * 获取一个Task的分数
     * @param taskId task id
     * @return 该task的分数，无法获取时返回-1
     */
    int getScore(String taskId);

    /**
     * 获取一个Task的结果
     * @param taskId task id
     * @return 该task的结果，无法获取时返回-1
     */
    Float getResult(String taskId);
}
