/*
 * Maps file events between three shapes: the protobuf FileSeenEventMsg read from Kafka, the
 * FileInspectionEvent bean used inside the processor, and column maps keyed by inspection_events
 * column names. It can also complete a partial event from a stored copy. That step is driven by
 * JavaBean reflection, not by fixed fields, so any property later added to FileInspectionEvent
 * takes part in it automatically.
 */
package com.vmware.nsx.sa.eventsprocessor.converters;

import com.vmware.nsx.sa.eventsprocessor.model.FileInspectionEvent;

import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.stereotype.Component;

import vmware.nsx.antimalware.FileDetails;

/**
 * Converts Kafka FileSeenEventMsg records to FileInspectionEvent, and events to inspection_events
 * column maps.
 */
@Component
public class FileInspectionEventConverter {

    /**
     * Copies every message field one to one into a new bean. Any field the message leaves unset
     * arrives as the protobuf default, such as an empty string, zero or false, not as null.
     */
    public FileInspectionEvent toFileInspectionEvent(FileDetails.FileSeenEventMsg msg) {
        FileInspectionEvent event = new FileInspectionEvent();
        event.setSha256(msg.getSha256());
        event.setSha1(msg.getSha1());
        event.setMd5(msg.getMd5());
        event.setFileName(msg.getFileName());
        event.setFileType(msg.getFileType());
        event.setFileSize(msg.getFileSize());
        event.setInspectionTime(msg.getInspectionTime());
        event.setClientIp(msg.getClientIp());
        event.setClientPort(msg.getClientPort());
        event.setClientFqdn(msg.getClientFqdn());
        event.setClientVmId(msg.getClientVmId());
        event.setServerIp(msg.getServerIp());
        event.setServerPort(msg.getServerPort());
        event.setServerFqdn(msg.getServerFqdn());
        event.setServerVmId(msg.getServerVmId());
        event.setApplicationProtocol(msg.getApplicationProtocol());
        event.setSubmittedBy(msg.getSubmittedBy());
        event.setFoundByAsds(msg.getFoundByAsds());
        event.setBlocked(msg.getBlocked());
        event.setAllowListed(msg.getAllowListed());
        event.setVerdict(msg.getVerdict());
        event.setScore(msg.getScore());
        event.setAnalystUuid(msg.getAnalystUuid());
        event.setSubmissionUuid(msg.getSubmissionUuid());
        event.setMalwareClass(msg.getMalwareClass());
        event.setMalwareFamily(msg.getMalwareFamily());
        event.setStartTime(msg.getStartTime());
        event.setEndTime(msg.getEndTime());
        event.setFileUpload(msg.getFileUpload());
        // getNodeTypeValue returns the numeric value of the protobuf enum, so the event stores an
        // int and not the enum constant.
        event.setNodeType(msg.getNodeTypeValue());
        event.setGatewayId(msg.getGatewayId());
        event.setTnId(msg.getTnId());
        event.setErrorCode(msg.getErrorCode());
        event.setErrorMessage(msg.getErrorMessage());
        event.setAnalysisStatus(msg.getAnalysisStatus());
        event.setFollowupEvent(msg.getFollowupEvent());
        event.setTtl(msg.getTtl());
        // getHttp() returns the default HTTP message when none is set, so these six fields become
        // empty strings rather than failing.
        event.setHttpMethod(msg.getHttp().getMethod());
        event.setHttpDomain(msg.getHttp().getDomain());
        event.setPath(msg.getHttp().getPath());
        event.setReferer(msg.getHttp().getReferer());
        event.setUserAgent(msg.getHttp().getUserAgent());
        event.setContentDispositionFileName(msg.getHttp().getContentDispositionFileName());
        return event;
    }

    /**
     * Keys are the inspection_events column names.
     */
    public Map<String, Object> toMap(FileInspectionEvent event) {
        // A HashMap accepts the null values a bean may hold, and each key is written even when its
        // value is null. The HTTP fields and ttl are not part of the map.
        Map<String, Object> map = new HashMap<>();
        map.put("sha256", event.getSha256());
        map.put("sha1", event.getSha1());
        map.put("md5", event.getMd5());
        map.put("file_name", event.getFileName());
        map.put("file_type", event.getFileType());
        map.put("file_size", event.getFileSize());
        map.put("inspection_time", event.getInspectionTime());
        map.put("client_ip", event.getClientIp());
        map.put("client_port", event.getClientPort());
        map.put("client_fqdn", event.getClientFqdn());
        map.put("client_vm_id", event.getClientVmId());
        map.put("server_ip", event.getServerIp());
        map.put("server_port", event.getServerPort());
        map.put("server_fqdn", event.getServerFqdn());
        map.put("server_vm_id", event.getServerVmId());
        map.put("application_protocol", event.getApplicationProtocol());
        map.put("submitted_by", event.getSubmittedBy());
        // Boolean columns carry an is_ prefix and are read through the bean's is-getters.
        map.put("is_found_by_asds", event.isFoundByAsds());
        map.put("is_blocked", event.isBlocked());
        map.put("is_allow_listed", event.isAllowListed());
        map.put("verdict", event.getVerdict());
        map.put("score", event.getScore());
        map.put("analyst_uuid", event.getAnalystUuid());
        map.put("submission_uuid", event.getSubmissionUuid());
        map.put("malware_class", event.getMalwareClass());
        map.put("malware_family", event.getMalwareFamily());
        map.put("start_time", event.getStartTime());
        map.put("end_time", event.getEndTime());
        map.put("is_file_upload", event.isFileUpload());
        map.put("node_type", event.getNodeType());
        map.put("gateway_id", event.getGatewayId());
        map.put("tn_id", event.getTnId());
        map.put("error_code", event.getErrorCode());
        map.put("error_message", event.getErrorMessage());
        map.put("analysis_status", event.getAnalysisStatus());
        map.put("is_follow_up_event", event.isFollowupEvent());
        return map;
    }

    /**
     * Copies each field the event lacks (null, empty, zero or false) from the stored event.
     */
    public void fillMissingFields(FileInspectionEvent event, FileInspectionEvent stored) {
        // BeanWrapperImpl reads and writes properties by name through the JavaBean getters and
        // setters. One loop therefore covers every property without naming any of them.
        BeanWrapper target = new BeanWrapperImpl(event);
        BeanWrapper source = new BeanWrapperImpl(stored);
        // The descriptors include read-only ones such as "class". The isWritableProperty check
        // skips those, so setPropertyValue is only called on settable properties.
        for (PropertyDescriptor property : target.getPropertyDescriptors()) {
            String name = property.getName();
            if (target.isReadableProperty(name) && target.isWritableProperty(name) && isMissing(target.getPropertyValue(name))
                    && !isMissing(source.getPropertyValue(name))) {
                target.setPropertyValue(name, source.getPropertyValue(name));
            }
        }
    }

    /**
     * A value counts as missing when it is null, exactly "", Boolean.FALSE, or a Number whose
     * longValue is 0. A double of 0.4 truncates to 0 and counts as missing. A string of spaces
     * does not.
     */
    private static boolean isMissing(Object value) {
        return value == null || "".equals(value) || Boolean.FALSE.equals(value)
                || (value instanceof Number && ((Number) value).longValue() == 0);
    }
}
