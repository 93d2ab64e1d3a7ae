"""Queries on the data-source records the stand-in backend keeps (records are dicts of field id to
text, keyed by "snappii_primary_key"), in the JSON the app's DataQueryBase subclasses send:
"where" items {"fieldId", "fieldType", "condition" (AdvancedSearchCondition name), "queryVars",
"comparator" ("AND"/"OR" joining the item to the one before)}, brackets as LEFT_BRACKET /
RIGHT_BRACKET items; "sort" [{"fieldId", "sortType": "ASC"|"DESC"}]; "start" (page index),
"pageSize"; "aggregateFunction" ("SUM(<price>)", "COUNT(*)", or an arithmetic formula of them).
"""
import ast
import math
import operator
import re

PRIMARY_KEY = "snappii_primary_key"
MILE_KM = 1.609344
AGGREGATE = re.compile(r"(COUNT|SUM|AVG|MIN|MAX)\s*\(\s*<?([^<>()]*?)>?\s*\)", re.IGNORECASE)


def number(value):
    try:
        return float(value)
    except (TypeError, ValueError):
        return None


def sort_key(value):
    n = number(value)
    return (0, n, "") if n is not None else (1, 0, str(value or "").lower())


def distance_km(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    h = (math.sin((p2 - p1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2)
    return 6371.0 * 2 * math.asin(min(1.0, math.sqrt(h)))


def _point(text):
    parts = str(text or "").split(",")
    if len(parts) != 2 or number(parts[0]) is None or number(parts[1]) is None:
        return None
    return float(parts[0]), float(parts[1])


def _compare(have, want, op):
    a, b = number(have), number(want)
    if a is None or b is None:
        a, b = str(have or "").lower(), str(want or "").lower()
    return op(a, b)


def condition_holds(record, item, distance_unit):
    condition = item.get("condition", "EQUALS")
    variables = item.get("queryVars") or {}
    value = record.get(item.get("fieldId"), "")
    single = variables.get("single", "")
    if condition in ("EQUALS", "DEFAULT_VALUE"):
        return _compare(value, single, operator.eq)
    if condition == "NOT_EQUALS":
        return not _compare(value, single, operator.eq)
    if condition == "CONTAINS":
        return str(single).lower() in str(value).lower()
    if condition == "DOES_NOT_CONTAIN":
        return str(single).lower() not in str(value).lower()
    if condition in ("LESS", "GREATER", "LESS_OR_EQUAL", "GREATER_OR_EQUAL"):
        op = {"LESS": operator.lt, "GREATER": operator.gt,
              "LESS_OR_EQUAL": operator.le, "GREATER_OR_EQUAL": operator.ge}[condition]
        return _compare(value, single, op)
    if condition == "RANGE":
        low = variables.get("from", variables.get("min"))
        high = variables.get("to", variables.get("max"))
        return ((low in (None, "") or _compare(value, low, operator.ge))
                and (high in (None, "") or _compare(value, high, operator.le)))
    if condition in ("WITHIN_X_MILES", "BEYOND_X_MILES"):
        here, there = _point(variables.get("location")), _point(value)
        limit = number(variables.get("distance"))
        if here is None or there is None or limit is None:
            return False
        if distance_unit == "Miles":
            limit *= MILE_KM
        near = distance_km(*here, *there) <= limit
        return near if condition == "WITHIN_X_MILES" else not near
    raise ValueError("Unsupported condition " + condition)


def matches(record, where, distance_unit=""):
    """Evaluates the where items on a record: brackets group, AND binds tighter than OR."""
    position = 0

    def group():
        nonlocal position
        alternatives = [[]]  # OR of ANDs
        first = True
        while position < len(where):
            item = where[position]
            if item.get("condition") == "RIGHT_BRACKET":
                position += 1
                break
            position += 1
            if item.get("condition") == "LEFT_BRACKET":
                result = group()
            else:
                result = condition_holds(record, item, distance_unit)
            if not first and str(item.get("comparator", "AND")).upper() == "OR":
                alternatives.append([])
            alternatives[-1].append(result)
            first = False
        return any(all(terms) for terms in alternatives)

    return group() if where else True


def aggregate(records, formula):
    """Value of an aggregate formula over the records."""
    def one(match):
        function, field = match.group(1).upper(), match.group(2).strip()
        if function == "COUNT":
            return str(len(records) if field in ("", "*") else
                       sum(1 for r in records if str(r.get(field, "")) != ""))
        values = [number(r.get(field)) for r in records]
        values = [v for v in values if v is not None]
        if not values:
            return "0"
        result = {"SUM": sum(values), "AVG": sum(values) / len(values),
                  "MIN": min(values), "MAX": max(values)}[function]
        return repr(result)

    expression = AGGREGATE.sub(one, formula)
    return _arithmetic(ast.parse(expression, mode="eval").body)


_OPERATORS = {ast.Add: operator.add, ast.Sub: operator.sub, ast.Mult: operator.mul,
              ast.Div: operator.truediv, ast.USub: operator.neg, ast.UAdd: operator.pos}


def _arithmetic(node):
    if isinstance(node, ast.Constant) and isinstance(node.value, (int, float)):
        return node.value
    if isinstance(node, ast.BinOp) and type(node.op) in _OPERATORS:
        left, right = _arithmetic(node.left), _arithmetic(node.right)
        return 0 if isinstance(node.op, ast.Div) and right == 0 else _OPERATORS[type(node.op)](left, right)
    if isinstance(node, ast.UnaryOp) and type(node.op) in _OPERATORS:
        return _OPERATORS[type(node.op)](_arithmetic(node.operand))
    raise ValueError("Unsupported aggregate formula")


def select(records, query, distance_unit=""):
    """(page of records, total) for a select query; an aggregate gives one {"result": value}."""
    found = [r for r in records if matches(r, query.get("where") or [], distance_unit)]
    formula = query.get("aggregateFunction") or ""
    if formula.strip():
        value = aggregate(found, formula)
        if float(value).is_integer():
            value = int(value)
        return [{"result": str(value)}], 1
    for option in reversed(query.get("sort") or []):
        found.sort(key=lambda r: sort_key(r.get(option.get("fieldId"))),
                   reverse=str(option.get("sortType", "ASC")).upper() == "DESC")
    size = int(query.get("pageSize") or 0)
    start = int(query.get("start") or 0)
    page = found[start * size:(start + 1) * size] if size > 0 else found
    return page, len(found)
