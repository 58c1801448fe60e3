package com.calriria.common.service

/**
 * 这是一个基础数据库操作Service类
 *
 *
 */
public abstract interface BaseService {

}
