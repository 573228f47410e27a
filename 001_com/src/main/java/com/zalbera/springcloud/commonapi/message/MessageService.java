/*
 * Publishes MessageInfo objects to Kafka as JSON strings through an optional KafkaTemplate. The
 * public sendMessage(MessageInfo) stamps a fresh id and timestamp on the message. It then sends
 * the same message to "messageDeliveryEvent" and, when they are set, to topics suffixed with the
 * tenant id or the branch code. Every send validates the message, serializes it with Gson and keys
 * the record with a random UUID. afterPropertiesSet attaches a listener that logs each success and
 * failure. Without a template that setup is skipped, and any send throws code 99999.
 */
package com.zalbera.springcloud.commonapi.message;

import com.zalbera.springcloud.commonapi.base.entity.MessageInfo;
import com.zalbera.springcloud.commonapi.exception.CommonException;
import com.zalbera.springcloud.commonapi.exception.ParameterException;
import com.zalbera.springcloud.commonapi.log.ServerLogger;
import com.zalbera.springcloud.commonapi.utils.GsonUtil;
import com.zalbera.springcloud.commonapi.utils.ValidatorUtil;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.ProducerListener;
import org.springframework.stereotype.Service;

/**
 * 消息发送服务封装
 */
@Service
@ConditionalOnClass(ProducerListener.class)
public class MessageService implements InitializingBean {

	/**
	 * required=false lets this bean start without Kafka configured; the missing template surfaces
	 * only when something is sent.
	 */
	@Autowired(required = false)
	private KafkaTemplate<String, String> kafkaTemplate;
	
	private static ServerLogger logger = new ServerLogger(MessageService.class);
	

    /**
     * Used by Spring, which then sets the optional kafkaTemplate field.
     */
    public MessageService() {
    }

    /**
     * 消息发送服务
     * 
     * @param kafkaTemplate
     */
    public MessageService(KafkaTemplate<String, String> kafkaTemplate){
        this.kafkaTemplate = kafkaTemplate;
    }
	
	 /**
     * 发送默认消息到消息队列
     * 
     * @param message
     */
    public void sendMessage(MessageInfo message) {
        if(null == message) {
            throw new ParameterException("10000", "message is null!");
        }
        
    	// The id and time are set once, before the fan-out, so every topic receives the same
    	// values. Example: with tenantId "t1" and branchCode "b2", the message is sent three
    	// times, to messageDeliveryEvent, messageDeliveryEvent_t1 and messageDeliveryEvent_b2.
    	message.setId(UUID.randomUUID().toString());
    	message.setMsgTime(System.currentTimeMillis());
    	
        this.sendMessage("messageDeliveryEvent", message);
        
        if(StringUtils.isNotEmpty(message.getTenantId())) {
        	this.sendMessage("messageDeliveryEvent_" + message.getTenantId(), message);
        }
        
        if(StringUtils.isNotEmpty(message.getBranchCode())) {
        	this.sendMessage("messageDeliveryEvent_" + message.getBranchCode(), message);
        }
    } 
    
	public void sendMessage(String topic ,MessageInfo message) {
		// Validation runs on every call, so one fan-out validates the message once per topic.
		ValidatorUtil.parameterValidate(message);
		this.sendMessage(topic, GsonUtil.toJson(message));
	}
	
    private void sendMessage(String topic, String message) {
    	if(StringUtils.isBlank(topic)) {
    		throw new ParameterException("10000", "topic is empty!");
    	}
        if(null == kafkaTemplate) {
            throw new CommonException("99999", "kafkaTemplate is not initialized!");
        }
        // The key is a new random UUID per record, so copies of one message sent to different
        // topics carry different keys.
        kafkaTemplate.send(topic, UUID.randomUUID().toString(), message);
	}
    
    public void afterPropertiesSet() throws Exception {
        if(null == kafkaTemplate){
            return;
        }
        // Installing the listener on the shared template replaces any producer listener it had
        // before, so all sends through this template are logged here.
        kafkaTemplate.setProducerListener(new ProducerListener<String, String>(){
            @Override
            public void onSuccess(String topic, Integer partition, String key, String value, RecordMetadata recordMetadata) {
                logger.info("send message success![topic:" + topic + ", partition:" + partition +", key:" + key + ", value:" + value + "]");
            }
            @Override
            public void onError(String topic, Integer partition, String key, String value, Exception exception) {
                logger.error("send message fail![topic:" + topic + ", partition:" + partition +", key:" + key + ", value:" + value + "]", exception);
            }
            public boolean isInterestedInSuccess() {
                return true;    // 设置为true，才能调用onSuccess方法
            }
        });
    }
}
