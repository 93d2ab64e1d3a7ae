"""The AWS calls of the app (network/amazon/AwsWrapper) answered by the stand-in backend.

AwsWrapper's clients live in region us-east-1 (Cognito identity pool, DynamoDB) and S3's global
endpoint. Whatever endpoint the SDK is given, requests that reach this server are told apart by
their shape: X-Amz-Target "DynamoDB_20120810.*" (DynamoDB JSON 1.0),
Action=AssumeRoleWithWebIdentity (STS, the classic Cognito flow the credentials provider uses with
role ARNs: the identity id and token come from getAmazonCognitoToken), and PUT/GET of
/bucket/key (S3, path style; virtual-host style when the Host names the bucket). Signatures are not
checked; the web identity token must be one this server issued (getAmazonCognitoToken).
"""
import datetime
import hashlib
import json
import os
import secrets
from xml.sax.saxutils import escape

PAGE_SIZE = 100
POSITION = "__position"


class AwsError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def _expiration():
    moment = datetime.datetime.now(datetime.timezone.utc) + datetime.timedelta(hours=1)
    return moment.strftime("%Y-%m-%dT%H:%M:%SZ")


def _credentials():
    return {"AccessKeyId": "ASIA" + secrets.token_hex(8).upper(),
            "SecretKey": secrets.token_urlsafe(30),
            "SessionToken": secrets.token_urlsafe(60)}


# ---------------------------------------------------------------- Cognito and STS

def cognito_identity(store, device_id):
    """Identity id and a fresh developer token for a device (getAmazonCognitoToken)."""
    with store.lock:
        identity = store["identities"].get(device_id)
        if identity is None:
            identity = "us-east-1:" + secrets.token_hex(16)
            store["identities"][device_id] = identity
        token = secrets.token_urlsafe(32)
        store["cognitoTokens"][token] = identity
        store.save()
    return identity, token


def sts_assume_role(store, params):
    token = params.get("WebIdentityToken", "")
    identity = store["cognitoTokens"].get(token)
    if identity is None:
        raise AwsError(400, "InvalidIdentityToken", "The web identity token is not valid.")
    c = _credentials()
    return ('<AssumeRoleWithWebIdentityResponse xmlns="https://sts.amazonaws.com/doc/2011-06-15/">'
            "<AssumeRoleWithWebIdentityResult>"
            "<SubjectFromWebIdentityToken>%s</SubjectFromWebIdentityToken>"
            "<Credentials><AccessKeyId>%s</AccessKeyId><SecretAccessKey>%s</SecretAccessKey>"
            "<SessionToken>%s</SessionToken><Expiration>%s</Expiration></Credentials>"
            "<AssumedRoleUser><Arn>%s/%s</Arn><AssumedRoleId>%s</AssumedRoleId></AssumedRoleUser>"
            "</AssumeRoleWithWebIdentityResult>"
            "<ResponseMetadata><RequestId>%s</RequestId></ResponseMetadata>"
            "</AssumeRoleWithWebIdentityResponse>"
            % (escape(identity), c["AccessKeyId"], c["SecretKey"], c["SessionToken"], _expiration(),
               escape(params.get("RoleArn", "")), escape(identity), escape(identity),
               secrets.token_hex(8))).encode("utf-8")


# ---------------------------------------------------------------- DynamoDB

def _scalar(value):
    """A DynamoDB AttributeValue as a Python value to compare: numbers as float."""
    kind, raw = next(iter(value.items()))
    if kind == "N":
        return float(raw)
    if kind in ("NS",):
        return sorted(float(v) for v in raw)
    return raw


def _matches(item, condition):
    operator = condition.get("ComparisonOperator", "EQ")
    wanted = [_scalar(v) for v in condition.get("AttributeValueList", [])]
    present = item is not None
    if operator == "NULL":
        return not present
    if operator == "NOT_NULL":
        return present
    if not present:
        return operator == "NE"
    have = _scalar(item)
    try:
        if operator == "EQ":
            return have == wanted[0]
        if operator == "NE":
            return have != wanted[0]
        if operator == "LT":
            return have < wanted[0]
        if operator == "LE":
            return have <= wanted[0]
        if operator == "GT":
            return have > wanted[0]
        if operator == "GE":
            return have >= wanted[0]
        if operator == "BETWEEN":
            return wanted[0] <= have <= wanted[1]
        if operator == "IN":
            return have in wanted
        if operator == "BEGINS_WITH":
            return isinstance(have, str) and have.startswith(wanted[0])
        if operator == "CONTAINS":
            return wanted[0] in have
        if operator == "NOT_CONTAINS":
            return wanted[0] not in have
    except TypeError:  # a number compared with a string never matches
        return False
    raise AwsError(400, "ValidationException", "Unsupported ComparisonOperator " + operator)


def dynamodb(store, target, body):
    operation = target.split(".", 1)[1]
    request = json.loads(body or b"{}")
    name = request.get("TableName", "")
    tables = store["dynamo"]
    if operation == "PutItem":
        item = request.get("Item") or {}
        with store.lock:
            table = tables.setdefault(name, {"keys": [], "items": []})
            keys = table.get("keys") or []
            if keys and all(k in item for k in keys):
                table["items"] = [old for old in table["items"]
                                  if any(old.get(k) != item[k] for k in keys)]
            table["items"].append(item)
            store.save()
        return {}
    if operation == "Scan":
        if name not in tables:
            raise AwsError(400, "ResourceNotFoundException", "Requested resource not found: Table: %s not found" % name)
        items = tables[name]["items"]
        start = 0
        if request.get("ExclusiveStartKey"):
            start = int(request["ExclusiveStartKey"][POSITION]["N"])
        limit = min(int(request.get("Limit", PAGE_SIZE)), PAGE_SIZE)
        scanned = items[start:start + limit]
        conditions = request.get("ScanFilter") or {}
        found = [item for item in scanned
                 if all(_matches(item.get(attr), cond) for attr, cond in conditions.items())]
        wanted = request.get("AttributesToGet")
        if wanted:
            found = [{k: v for k, v in item.items() if k in wanted} for item in found]
        result = {"Items": found, "Count": len(found), "ScannedCount": len(scanned)}
        if start + limit < len(items):
            result["LastEvaluatedKey"] = {POSITION: {"N": str(start + limit)}}
        return result
    raise AwsError(400, "UnknownOperationException", "Unsupported DynamoDB operation " + operation)


# ---------------------------------------------------------------- S3

def _decode_aws_chunked(body):
    """Body of a SigV4 streaming upload: "size;chunk-signature=...\\r\\n data \\r\\n" ... "0;..."."""
    out, position = bytearray(), 0
    while True:
        line_end = body.index(b"\r\n", position)
        size = int(body[position:line_end].split(b";")[0], 16)
        start = line_end + 2
        if size == 0:
            return bytes(out)
        out += body[start:start + size]
        position = start + size + 2


def s3_put(store, bucket, key, body, headers):
    if headers.get("x-amz-content-sha256", "").startswith("STREAMING-") or \
            "aws-chunked" in headers.get("Content-Encoding", ""):
        body = _decode_aws_chunked(body)
    path = store.s3_path(bucket, key)
    if not bucket or not key or path is None:
        raise AwsError(400, "InvalidArgument", "Bucket and key are required")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(body)
    with open(path + ".type", "w") as f:
        f.write(headers.get("Content-Type", "application/octet-stream"))
    return '"%s"' % hashlib.md5(body).hexdigest()


def s3_get(store, bucket, key):
    path = store.s3_path(bucket, key)
    if path is None or not os.path.isfile(path):
        raise AwsError(404, "NoSuchKey", "The specified key does not exist.")
    content_type = "application/octet-stream"
    if os.path.exists(path + ".type"):
        with open(path + ".type") as f:
            content_type = f.read()
    with open(path, "rb") as f:
        return f.read(), content_type


def error_body(error, protocol):
    """The error in the shape of the protocol: "json" (DynamoDB), "query" (STS) or "rest"
    (S3)."""
    if protocol == "json":
        return json.dumps({"__type": "com.amazonaws.dynamodb.v20120810#" + error.code,
                           "message": error.message}).encode("utf-8")
    body = "<Error><Type>Sender</Type><Code>%s</Code><Message>%s</Message></Error>" % (
        escape(error.code), escape(error.message))
    if protocol == "query":
        body = "<ErrorResponse>%s<RequestId>%s</RequestId></ErrorResponse>" % (body, secrets.token_hex(8))
    return body.encode("utf-8")
