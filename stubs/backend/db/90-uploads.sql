-- Back-end replacement store: rows of "<SENDFILE>" uploads, kept as the app sent them.
CREATE TABLE Upload (UploadId BIGINT AUTO_INCREMENT PRIMARY KEY, UploadText CLOB, ReceivedDT TIMESTAMP(3));
