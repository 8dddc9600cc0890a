-- Back-end replacement store: files the tablets upload (photos, video, voice, their database).
-- Chunks wait in FileChunk until the "<SENDFILE>" row joins them into UploadFile.
CREATE TABLE FileChunk (FileGuid VARCHAR(50), ChunkNo INT, Data CLOB, PRIMARY KEY (FileGuid, ChunkNo));
CREATE TABLE UploadFile (FileGuid VARCHAR(50) PRIMARY KEY, OnCallId BIGINT, JobId BIGINT, FileTypeId INT, FileName VARCHAR(200),
  ChunkCount INT, Data BLOB, ReceivedDT TIMESTAMP(3));
