/*
 * Builds, once at startup, a lookup from a "controller-action" key to a bean and one of its
 * methods, then routes each request to that method by reflection. init scans Spring beans carrying
 * the controller annotation, keeps each annotated method that takes and returns a SocketParam, and
 * fills both maps with the same keys; execute only reads them. A request with no matching key goes
 * to the registered default controller and action, and fails when that is missing too.
 */
package com.cytetor.esb.server;

import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;
import com.cytetor.common.util.StringUtil;
import com.cytetor.common.util.reflect.ReflectUtil;
import com.cytetor.esb.SocketParam;
import com.cytetor.esb.annotation.SocketAction;
import com.cytetor.esb.annotation.SocketController;
import com.cytetor.esb.constant.HelpESBConstant;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class UnifySocketDispatcher implements ISocketDispatcher {
    private static Logger logger = LoggerFactory.getLogger(UnifySocketDispatcher.class);

    /**
     * Both maps share keys such as "ACC-001" (controller value ACC, action value 001): controllers
     * holds the object to invoke on and actions the method to call on it.
     */
    private Map<String, Object> controllers;
    private Map<String, Method> actions;

    @Autowired
    private ApplicationContext context;

    @PostConstruct
    private void init() {
        // Runs after injection because it needs the context; the iteration order of these beans
        // and of getAllMethods decides which method wins a duplicate key.
        Collection beans = context.getBeansWithAnnotation(SocketController.class).values();
        Class<?> clz;
        SocketController clzCtl;
        SocketController ctl;
        SocketController actCtl;
        SocketAction socketAction;
        List<Method> methods;
        int count = 0;
        controllers = new HashMap<String, Object>();
        actions = new HashMap<String, Method>();
        String key;
        for (Object bean : beans) {
            // Reads annotations from the target class, since an AOP proxy class would not carry
            // them; the bean itself, or its target where the proxy cannot call the method, is stored
            // for invocation.
            clz = AopUtils.getTargetClass(bean);
            clzCtl = clz.getAnnotation(SocketController.class);
            //获取请求实例所有方法（包含私有方法）
            methods = ReflectUtil.getAllMethods(clz);
            for (Method method : methods) {
                //获取请求方法注解
                socketAction = method.getAnnotation(SocketAction.class);
                // Methods lacking the action annotation or with an empty action value are skipped
                // silently, unlike the cases below, which are logged.
                if (socketAction == null || StringUtil.isNotEmpty(socketAction.value()) == false) {
                    continue;
                }
                //方法上的[@SocketController]优先于类上的
                ctl = clzCtl;
                actCtl = method.getAnnotation(SocketController.class);
                if (actCtl != null) {
                    ctl = actCtl;
                }
                if (ctl == null || StringUtil.isEmpty(ctl.value())) {
                    logger.warn("方法[" + clz.getName() + "." + method.getName() + "]未标记有效的[@SocketController]注解，无法作为Socket控制器(服务)使用");
                    continue;
                }
                // A method returning void or something else, or taking zero or two parameters, is
                // rejected here.
                if (!SocketParam.class.isAssignableFrom(method.getReturnType()) || method.getParameterTypes().length != 1
                        || !SocketParam.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    logger.warn("方法[" + clz.getName() + "." + method.getName() + "]的参数与返回值必须为SocketParam及其子类");
                    continue;
                }
                key = ctl.value() + "-" + socketAction.value();
                // The first method registered under a key keeps it; later ones are logged and left
                // out instead of overwriting it.
                if (controllers.containsKey(key)) {
                    logger.warn("注册ESB服务:[" + key + "](" + ctl.displayName() + "-" + socketAction.displayName() + ")失败,方法[" + clz.getName() + "." + method.getName()
                            + "]标记的[@SocketAction]已被方法[" + controllers.get(key).getClass().getName() + "." + actions.get(key).getName() + "]使用");
                    continue;
                }

                // A proxy is called through the method it exposes (an interface's one for a JDK
                // proxy); one it cannot call, such as a private method, runs on its target.
                Object handler = bean;
                try {
                    method = AopUtils.selectInvocableMethod(method, bean.getClass());
                } catch (IllegalStateException e) {
                    handler = AopProxyUtils.getSingletonTarget(bean);
                }
                controllers.put(key, handler);
                actions.put(key, method);
                logger.info("注册ESB服务:[" + key + "](" + ctl.displayName() + "-" + socketAction.displayName() + ")成功");
                // Counts only methods put into the maps, not those skipped above.
                count++;
            }
        }
        logger.debug("扫描所有Socket服务完成，共计动作(场景)数:[" + count + "]");
    }

    @Override
    public SocketParam execute(String controllerType, String actionCode, SocketParam param) {
        // Example: "ACC" and "001" look up "ACC-001"; if absent, key is replaced by the default
        // pair, and that replaced key is also what selects the method below.
        String key = controllerType + "-" + actionCode;
        Object con = controllers.get(key);
        if (con == null) {
            //尝试使用默认处理器(约定：HELP_ESB_CONTROLLER_DEFAULT-HELP_ESB_ACTION_DEFAULT)
            key = HelpESBConstant.HELP_ESB_CONTROLLER_DEFAULT + "-" + HelpESBConstant.HELP_ESB_ACTION_DEFAULT;
            con = controllers.get(key);
        }

        if (con != null) {
            Method method = actions.get(key);
            if (method != null) {
                //使用默认处理器时记录日志
                if (!(controllerType + "-" + actionCode).equalsIgnoreCase(key)) {
                    logger.info("使用默认ESB处理器处理[{}-{}]", controllerType, actionCode);
                }
                try {
                    return (SocketParam) ReflectUtil.invoke(con, method, new Object[]{param});
                } catch (UnifyException e) {
                    throw e;
                } catch (Exception e) {
                    throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL, e);
                }
            }
        }


        // Reached when neither the requested key nor the default key has a registered handler.
        throw new UnifyException(UnifyErrorCode.NON_INTERFACE, "请求的接口[" + controllerType + "-" + actionCode + "不存在]");

    }
}
